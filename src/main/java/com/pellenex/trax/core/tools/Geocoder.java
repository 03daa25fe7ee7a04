/*
 * Turns a latitude and longitude into a one-line address on a background thread and hands it back
 * through a callback on the thread that asked. Each request first checks a cache shared by the
 * whole process, keyed by coordinates rounded to five decimals. It then tries the platform
 * geocoder if the device has one, and only after that calls the Google Maps geocoding web service.
 * Results are cached only when the lookup counts as successful, and a quota error from the web
 * service blocks further web calls from every instance for an hour. Starting a new request
 * interrupts the previous one, so that request's callback is dropped if its thread has not yet
 * reached the delivery check.
 */
package com.pellenex.trax.core.tools;

import android.content.Context;
import android.location.Address;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {

	public interface GeocoderRequestCallback {
		
		public void onCompletion(boolean requestSuccess, String formattedAddress);
	}
	
	
	/**
	 * Shared by all instances and read and written from worker threads, so every access goes
	 * through a lock on the map itself.
	 */
	private static Map<String, String> sm_locationCache = new HashMap<String, String>();
	/**
	 * Wall-clock time in milliseconds before which fetchData makes no web call; zero means no
	 * restriction. Volatile because worker threads of any instance read and write it.
	 */
	private static volatile long sm_nextAllowedFetchTime = 0;
	
	
	/**
	 * Filled with latitude and longitude to six decimals and the default locale's language code.
	 */
	private static final String RequestURL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.6f,%.6f&sensor=true&language=%s";
	
	private static final String RequestKeyStatus = "status";
	private static final String RequestKeyResults = "results";

	private static final String ResultItemAddress = "formatted_address";
	
	private static final String StatusSuccess = "OK";
	private static final String StatusQuotaProblem = "OVER_QUERY_LIMIT";
	
	private static final long RequestQuotaTimeoutMillis = 3600000;   // 1 hour
	
	
	/**
	 * Left null when the platform geocoder is absent or no context is given; then only the cache
	 * and the web service are used.
	 */
	private android.location.Geocoder m_altCoder;
	
	/**
	 * Only the most recent request thread is tracked; an earlier one is forgotten once replaced.
	 */
	private Thread m_lastRequestThread;
	
	
	public Geocoder(Context context) {
		
		if (android.location.Geocoder.isPresent() && context != null) {
			m_altCoder = new android.location.Geocoder(context, Locale.getDefault());
		}
	}
	
	/**
	 * Initiates an asynchronous request to acquire the address from location.
	 * 
	 * @param latitude
	 * 		The latitude.
	 * @param longitude
	 * 		The longitude.
	 * @param callback
	 * 		The callback interface to receive the acquired address. Called passing <b>true</b> as request success flag and the formatted address if success, <b>false</b> as the request success and a <i>null or empty string</i> as the formatted address otherwise.
	 * */
	public void requestAddress(final double latitude, final double longitude, final GeocoderRequestCallback callback) {
		
		cancelLastRequest();
		
		// Created on the calling thread, so requestAddress must be called from a thread with a
		// Looper; the result is posted back to that thread.
		final Handler handler = new Handler();
		
		Thread fetchThread = new Thread() {
			
			@Override
			public void run() {
				
				String formattedAddress = addressFromCache(latitude, longitude);
				// Stays true for cache and platform-geocoder results; only the web path can make
				// it false.
				boolean abortSuccess = true;
				
				if (formattedAddress == null) {
					
					if (m_altCoder != null) {
						
						// Any exception from the platform geocoder is swallowed, and control falls
						// through to the web service.
						try {
							List<Address> addresses = m_altCoder.getFromLocation(latitude, longitude, 1);
							
							if (!addresses.isEmpty()) {
								Address address = addresses.get(0);
								int maxIndex = address.getMaxAddressLineIndex();
								
								if (maxIndex >= 0) {
									StringBuffer buffer = new StringBuffer();
									
									// Joins every address line with ", " and then cuts the
									// trailing separator: lines "A" and "B" give "A, B, " and then
									// "A, B".
									for (int i = 0; i <= maxIndex; i++) {
										buffer.append(address.getAddressLine(i));
										buffer.append(", ");
									}
									
									buffer.delete(buffer.length() - 2, buffer.length());
									
									formattedAddress = buffer.toString();
								}
							}
						}
						catch (Exception e) {
						}
					}
					
					if (formattedAddress == null) {
						String rawData = fetchData(latitude, longitude);
						
						if (rawData != null)
							rawData = extractAddress(rawData);
						
						formattedAddress = rawData;
						
						// A null or empty string from the web path counts as failure and is not
						// cached.
						abortSuccess = (rawData != null && rawData.length() > 0);
					}
					
					if (abortSuccess) {
						storeAddressToCache(latitude, longitude, formattedAddress);
					}
				}
				
				// Thread.interrupted() both checks and clears the flag, so a request cancelled by
				// cancelLastRequest or by a newer request posts nothing.
				if (callback != null && ! Thread.interrupted()) {
					final boolean successF = abortSuccess;
					final String addressF = formattedAddress;
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							callback.onCompletion(successF, addressF);
						}
					});
				}
			}
		};

		m_lastRequestThread = fetchThread;
		fetchThread.start();
	}
	
	public void cancelLastRequest() {
		
		if (m_lastRequestThread != null) {
			// The worker thread checks this flag only just before posting its callback.
			m_lastRequestThread.interrupt();
			m_lastRequestThread = null;
		}
	}
	
	/* We only extract the formatted address from the first result. */
	private String extractAddress(String rawData) {
		
		// Starts as the input text, so on a parse failure or an empty results array the text is
		// returned as given.
		String address = rawData;
		
		try {
			JSONArray resultsData = new JSONArray(rawData);
			
			if (resultsData.length() > 0) {
				JSONObject firstResult = resultsData.getJSONObject(0);
				
				// optString gives an empty string when the first result has no formatted address,
				// which the caller treats as failure.
				address = firstResult.optString(ResultItemAddress);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return address;
	}
	
	private String fetchData(double latitude, double longitude) {
		
		String rawData = null;
			
		/* After a quota error, no requests are made until the timeout passes. */
		if (System.currentTimeMillis() < sm_nextAllowedFetchTime) {
			return rawData;  // null
		}
			
		// Locale.ENGLISH keeps a dot as the decimal separator in the coordinates, whatever the
		// device locale.
		final String requestURL = String.format(Locale.ENGLISH, RequestURL, latitude, longitude, Locale.getDefault().getLanguage());
		
		URL url = null;
		HttpURLConnection connection = null;
		Reader reader = null;
		
		try {
			url = new URL(requestURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			reader = new InputStreamReader(connection.getInputStream());
			
			final int bufferSize = 1024;
			final char buffer[] = new char[bufferSize];
			
			StringBuffer jsonBuffer = new StringBuffer();
			
			// Reads the whole response in 1024-char chunks until read returns -1 at end of stream.
			for (int read = reader.read(buffer); read > -1; read = reader.read(buffer)) {
				
				if (read > 0)
					jsonBuffer.append(buffer, 0, read);
			}
			
			JSONObject jsonObject = new JSONObject(jsonBuffer.toString());
			String status = jsonObject.getString(RequestKeyStatus);
			
			// Only an OK status yields data, the results array as JSON text. OVER_QUERY_LIMIT
			// pushes the next allowed fetch an hour ahead, and any other status leaves null.
			if (StatusSuccess.contentEquals(status)) {
				rawData = jsonObject.optString(RequestKeyResults);
			}
			else if (StatusQuotaProblem.contentEquals(status)) {
				sm_nextAllowedFetchTime = System.currentTimeMillis() + RequestQuotaTimeoutMillis;
			}
		}
		catch (MalformedURLException e) {
		}
		catch (IOException e) {
		}
		catch (JSONException e) {
			e.printStackTrace();
			rawData = null;
		}
		finally {
			try {
				if (reader != null) reader.close();
			}
			catch (IOException e) {
			}
			
			if (connection != null) connection.disconnect();
		}
		
		return rawData;
	}
	
	
	private static String addressFromCache(double latitude, double longitude) {
		
		synchronized (sm_locationCache) {
			return sm_locationCache.get(cacheKeyFromLocation(latitude, longitude));
		}
	}
	
	private static void storeAddressToCache(double latitude, double longitude, String address) {
		
		synchronized (sm_locationCache) {
			sm_locationCache.put(cacheKeyFromLocation(latitude, longitude), address);
		}
	}
	
	private static String cacheKeyFromLocation(double latitude, double longitude) {
		// Rounds to five decimals, so nearby points share an entry: 48.1234567 and 48.1234621 both
		// become 48.12346. Locale.ENGLISH keeps the dot separator.
		return String.format(Locale.ENGLISH, "%.5f,%.5f", latitude, longitude);
	}
}
