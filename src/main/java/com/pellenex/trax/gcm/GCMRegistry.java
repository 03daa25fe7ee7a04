package com.pellenex.trax.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Handler for GCM. responsible to do the registration and keep a local registry
 * of what has been registered.
 */
public class GCMRegistry {
	/** registration callback you can supply to indicate whether the registration succeeded or not */
	public interface Callback {
		public void onFinish(boolean registered); // whatever the result, the GCM is no more in its initial state, you may continue with the flow of you UX
	}

	/** registration receiver to post the token/regID pairing to the server */
	public interface RegistrationReceiver {
		public boolean onReceive(String trackerId, String registryID);
	}

	public static final class InternalRegistrationReceiver implements RegistrationReceiver {
		@Override
		public boolean onReceive(String trackerId, String registrationID) {
			boolean result = false;
			HttpURLConnection urlConnection = null;
			InputStream inStream = null;

			try {
				// create the arguments
				String args = String.format(Locale.ENGLISH, "{\"uuid\":\"%s\",\"token\":\"%s\"}", trackerId, registrationID);
				// The JSON is URL-encoded as the "data" form value, matching the content type
				// below.
				String uuid = "request=android_register_user&data=" + URLEncoder.encode(args, "UTF-8");

				URL url = new URL(ServerURL);

				// Each pass posts the full body again. When the final URL differs from the
				// requested one, it is re-posted there. This stops at the first URL that stays put
				// or after 10 passes.
				for(int i = 0; i < 10; ++i) { // 10 redirection max

					urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setReadTimeout(10000);
					urlConnection.setConnectTimeout(15000);
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true); // for input
					urlConnection.setDoOutput(true); // for output

					// set the header content attributes
					urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=utf-8");

					OutputStream os = null;
					BufferedWriter writer = null;
					try {
						os = urlConnection.getOutputStream();
						writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						writer.write(uuid);
						writer.flush();
					} finally {
						closeStream(writer);
						closeStream(os);
					}

					urlConnection.connect();

					inStream = urlConnection.getInputStream();
					// compare the final URL with the requested one to detect a redirection
					URL newURL = urlConnection.getURL();
					// sameFile ignores the fragment, so only a change of host, path or query
					// counts as a redirection.
					if(url.sameFile(newURL)) {
						break; // done here !
					}
					url = newURL;
					// clear this and follow the redirection
					inStream.close();
					inStream = null;
				}

				// fail if an SSL or other error here, ==> urlConnection.getErrorStream()
				int httpResult = urlConnection.getResponseCode();

				// Only HTTP 200 returns true; any other code is thrown and caught below, so the
				// method returns false.
				if (httpResult == HttpURLConnection.HTTP_OK) {
					return true; // we got a reply
				}

				throw new Exception(String.format(Locale.getDefault(), "Something went wrong: %d %s", httpResult, urlConnection.getResponseMessage()));

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// close streams
				closeStream(inStream);
			
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return result;
		}

		/**
		 * Close failures are ignored, so cleanup never hides the main result.
		 */
		private static final void closeStream(Closeable stream) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	// prefs
	private static final String PrefsName = "GCMRegistry"; // prefs
	private static final String PrefsKeyRegID = "registrationID";
	private static final String PrefsKeyTraxToken = "traxToken";
	private static final String PrefsKeyAppVersion = "appVersion";

	// server URL
	private static final String ServerURL = System.getProperty("trax.push.url", "https://push.example/unot"); // push notifications registration

	// GCM sender ID
	private static final String GCMSenderID = "YOUR_GCM_SENDER_ID";

	// registration receiver
	private static final synchronized RegistrationReceiver getRegistrationReceiver() {
		// Built lazily; setting null restores this default on the next call.
		if(sm_registrationReceiver == null) {
			sm_registrationReceiver = new InternalRegistrationReceiver();
		}
		return sm_registrationReceiver;
	}
	// delegated to the Trax Server
	private static RegistrationReceiver sm_registrationReceiver;
	public static final synchronized void setRegistrationReceiver(RegistrationReceiver receiver) {
		sm_registrationReceiver = receiver;
	}

	// check the registration, register if incoming token differs from the registry
	public static synchronized void checkRegistration(final Context context, final String incomingToken, final Callback completion) {
		// from here, we allow registration
		Runnable checkTask = null;
		boolean canStart = true;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(resultCode != ConnectionResult.SUCCESS) {
			// this means the device is not compatible with GCM
			canStart = false;
		}
		else if((incomingToken == null) || incomingToken.isEmpty()) {
			// we cannot check against an empty string
			canStart = false;
		}
		else if(getRegistrationID(context).isEmpty() || !getTraxServerToken(context).equals(incomingToken)) {
			// if we have a different token or we have no registration ID stored, start the registration process
			checkTask = new Runnable() {
				public void run() {
					String registrationID = getRegistrationID(context);

					// A stored ID is reused and only re-posted; GCM is asked for a new one only
					// when none is stored or the app version changed.
					if(registrationID.isEmpty()) {
						// register with GCM
						try {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
							registrationID = gcm.register(GCMSenderID);
						} catch (IOException e) {
							registrationID = null;
							e.printStackTrace();
						}
						if(registrationID != null)
							storeRegistrationID(context, registrationID);
					}
					boolean registered = false;
					// incomingToken is sent as the tracker id.
					if((registrationID != null) && getRegistrationReceiver().onReceive(incomingToken, registrationID)) {
						storeTraxServerToken(context, incomingToken);
						registered = true;
					}
					// The callback runs on the executor thread, not the caller's.
					if(completion != null) {
						completion.onFinish(registered);
					}
				}
			};
		}

		// whether we can start the flow or not depends on the result code
        if((checkTask == null) && (completion != null)) {
        	// call the completion right now
            final boolean result = canStart;
        	checkTask = new Runnable() {
                @Override
                public void run() {
                    completion.onFinish(result);
                }
            };
        }

        if(checkTask != null) {
        	// A single thread runs the checks one after another, so two registrations never
        	// overlap.
        	ExecutorService exec = sm_executor;
        	if(exec == null) {
	        	// allocate the executor, schedule the runnable
	        	exec = Executors.newSingleThreadExecutor();
	        	sm_executor = exec;
        	}
        	exec.execute(checkTask);
        }
	}

	private static ExecutorService sm_executor;

	// return the last successful registration ID (we might have it in the local registry but it has not been sent to the server)
	public static synchronized String lastRegistrationID(Context context) {
		String registrationID = getRegistrationID(context);
		// Non-empty only when both an ID and a server token are stored; an ID never accepted by
		// the server yields "".
		if(!registrationID.isEmpty()) {
			// we also check the token
			String token = getTraxServerToken(context);
			if(token.isEmpty()){ // if we have a token, we are valid !
				registrationID = "";
			}
		}
		return registrationID;
	}

	// get the registered GCM ID for this application, if it is not registered, return the empty string. If it was registered and the application
	// changed version, we also return the empty string.
	private static synchronized String getRegistrationID(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		String registrationID = prefs.getString(PrefsKeyRegID, "");
		if(!registrationID.isEmpty()) {
			// With no stored version, MIN_VALUE will not match the current version code, so the ID
			// is treated as absent and registration starts again.
			int registeredVersion = prefs.getInt(PrefsKeyAppVersion, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if(registeredVersion != currentVersion) {
				// application changed version, force registration
				registrationID = "";
			}
		}
		return registrationID;
	}

	// store the registration ID in the application prefs <=> local registry
	private static synchronized void storeRegistrationID(Context context, String registrationID) {
		final SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PrefsKeyRegID, registrationID);
		// store also the application version
		int appVersion = getAppVersion(context);
		editor.putInt(PrefsKeyAppVersion, appVersion);
		// commit writes synchronously, so the stored ID is on disk before the server post starts.
		editor.commit();
	}

	// get the Trax Server Token received during registration
	private static synchronized String getTraxServerToken(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		String token = prefs.getString(PrefsKeyTraxToken, "");
		return token;
	}
	// store the registration Token in the application prefs <=> local registry
	private static synchronized void storeTraxServerToken(Context context, String token) {
		final SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PrefsKeyTraxToken, token);
		editor.commit();
	}


	// get the shared prefs as a unique Java global class
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
	}

	// get the application version
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
}
