package com.pellenex.trax.core.service;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.connection.GeofenceConnection;
import com.pellenex.trax.core.connection.GeofenceScheduleConnection;
import com.pellenex.trax.core.data.model.DaoSession;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceDao;
import com.pellenex.trax.core.data.model.GeofenceSchedule;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.model.TrackerDao;
import com.pellenex.trax.core.data.model.TrackerGeofenceSchedule;
import com.pellenex.trax.core.handler.GeofenceHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.query.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each change is sent to the server first and mirrored into the local greenDAO database only on an
 * OK reply. Observers and callbacks are reached through performCallback.
 */
class ServiceGeofenceHandler extends BaseServiceHandler implements GeofenceHandler {
	// Properties
	private DaoSession							m_dbSource;
	private GeofenceConnection					m_connection;
	private GeofenceScheduleConnection			m_scheduleConnection;
	
	private Set<GeofenceListObserver>			m_listObservers;
	private boolean								m_hasLoaded									= false;
	/**
	 * These are server geofence IDs whose schedules are currently mirrored in the database. An
	 * entry is removed when the geofence is reloaded or deleted, or when its schedules are
	 * updated.
	 */
	private Set<Long>							m_scheduledGeofences;
	
	/**
	 * Holds latitude at index 0 and longitude at index 1, or null when no usable position is
	 * known.
	 */
	private double[]							m_lastProximityLocation;
	
	/**
	 * Standard constructor for this class.
	 * @param dbSource
	 * @param connection
	 * @param scheduleConnection
	 */
	public ServiceGeofenceHandler(DaoSession dbSource, GeofenceConnection connection, GeofenceScheduleConnection scheduleConnection) {
		m_dbSource = dbSource;
		m_connection = connection;
		m_scheduleConnection = scheduleConnection;
		
		m_listObservers = new HashSet<GeofenceHandler.GeofenceListObserver>();
		
		m_scheduledGeofences = new HashSet<Long>();
	}
	
	@Override
	public boolean hasLoaded() {
		return m_hasLoaded;
	}
	
	/**
	 * Fetches every geofence from the server and inserts or replaces the local rows, then reports
	 * the loaded state to all observers.
	 */
	public void loadGeofencesFromServer(final GeofenceHandlerCallback callback) {
		// Create the response implementation
		BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
			@Override
			public void onResponseReceived(
					BaseConnection.ConnectionMessageStatus status, final Object data) {
				// Was the request successful?
				final boolean success = BaseConnection.ConnectionMessageStatus.OK.equals(status);
				
				// Perform the callback asynchronously
				performCallback(new Runnable() {
					@Override
					public void run() {
						List<Geofence> geofenceList = null;
						if (success) {
							try {
								JSONArray geofenceDataList = (JSONArray)data;
								
								// Create the data for each geofence
								int count = geofenceDataList.length();
								
								// If there is a last proximity location recorded, add that to the points array
								LatLng[] points = null;
								// One points array, holding the last usable position, is shared by
								// every dynamic geofence in the response.
								if (m_lastProximityLocation != null) {
									points = new LatLng[] { new LatLng(m_lastProximityLocation[0], m_lastProximityLocation[1]) };
								}
								
								geofenceList = new ArrayList<Geofence>(count);
								for (int i = 0; i < count; i++) {
									Geofence geofence = new Geofence(geofenceDataList.getJSONObject(i));
									
									// For dynamic geofences, assign the last recorded position as points
									if ("dyna".equals(geofence.getType()) && points != null) {
										geofence.setPointsArray(points);
									}
									
									geofenceList.add(geofence);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// One malformed entry discards the whole response: nothing is
								// written to the database.
								geofenceList = null;
							}
						}
						
						// Once we have parsed the geofences, insert them
						if (geofenceList != null) {
							// Execute this in a transaction
							final Set<Long> scheduledGeofences = m_scheduledGeofences;
							final DaoSession session = m_dbSource;
							final List<Geofence> fGeofenceList = geofenceList;
							session.runInTx(new Runnable() {
								@Override
								public void run() {
									for (Geofence geofence : fGeofenceList) {
										session.insertOrReplace(geofence);
										
										// Remove the geofence from the loaded ones
										scheduledGeofences.remove(geofence.getGeofenceID());
									}
								}
							});
						}
						
						// Call the observers
						m_hasLoaded = true;
						informInitialLoad(null);
						
						if (callback != null) {
							callback.didCompleteRequest(success, null, null);
						}
					}
				});
			}
		};
		
		// Create the request
		m_connection.requestGetGeofence(new JSONObject(), response);
	}
	
	@Override
	public Geofence existingGeofence(Long geofenceID) {
		// Query the database
		Query<Geofence> query = m_dbSource.queryBuilder(Geofence.class)
				.where(GeofenceDao.Properties.GeofenceID.eq(geofenceID))
				.build().forCurrentThread();
		
		List<Geofence> list = query.list();
		// Only the first match is returned, or null when there is none.
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}
	
	@Override
	public Geofence existingDynamicGeofence() {
		// Query the database
		Query<Geofence> query = m_dbSource.queryBuilder(Geofence.class)
				.where(GeofenceDao.Properties.Type.eq("dyna"))
				.build().forCurrentThread();
		
		List<Geofence> list = query.list();
		// Only the first dynamic geofence found is used.
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}
	
	@Override
	public void registerGeofence(final Geofence geofence,
			final GeofenceHandlerCallback callback) {
		Log.d("GeofenceDebug","RegisterGeofence");
		// Create the response implementation
		BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
			@Override
			public void onResponseReceived(
					final BaseConnection.ConnectionMessageStatus status, final Object data) {
				// Register the response handler
				performCallback(new Runnable() {
					@Override
					public void run() {
						// Was the request successful?
						String error = null;
						if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
							// Parse the response and update the geofence with the ID
							JSONObject obj = (JSONObject)data;
							
							// optLong returns 0 when the reply has no geofence_id.
							Long geofenceID = obj.optLong("geofence_id");
							geofence.setGeofenceID(geofenceID);
							
							// If the geofence is a dynamic type geofence, we update the points
							if ("dyna".equals(geofence.getType()) && m_lastProximityLocation != null) {
								LatLng[] points = new LatLng[] {
										new LatLng(m_lastProximityLocation[0],m_lastProximityLocation[1])
								};
								
								geofence.setPointsArray(points);
							}
							
							// Add the geofence to the database
							m_dbSource.insertOrReplace(geofence);
							
							// Inform the observers
							informNewItemWithID(geofenceID);
						} else {
							// Determine the error message
							error = getErrorMessage(status);
						}
						
						// Callback the result
						if (callback != null) {
							callback.didCompleteRequest(error == null, error, null);
						}
					}
				});
			}
		};
		
		// Create the server request
		try {
			JSONObject data = new JSONObject();
			
			// Add the values
			data.put("color", geofence.getColorString());
			
			// A null or empty points string is sent as an empty array. A non-empty string must
			// parse as a JSON array, or the request is never sent.
			if(geofence.getPoints() != null && geofence.getPoints().length() > 0){
				data.put("points", new JSONArray(geofence.getPoints()));
			} else {
				data.put("points", new JSONArray("[]"));				
			}
			data.put("name", geofence.getName());
			data.put("type", geofence.getType());
			// Here the radius is not checked; a NaN or infinite value makes put throw, which ends
			// in the RuntimeException below.
			data.put("radius", geofence.getRadius());
			String photoString = "";
			if(geofence.getPhoto() != null){
				// With Base64.DEFAULT the encoded text is wrapped with line breaks. An empty
				// string is sent when there is no photo.
				photoString = Base64.encodeToString(geofence.getPhoto(), Base64.DEFAULT);
			}
			data.put("photo", photoString);			

			// Create the request
			m_connection.requestCreateGeofence(data, response);
		} catch (JSONException e) {
			Log.d("GeofenceDebug","JSONException on geofence"+e.getLocalizedMessage());
			// JSON errors are rethrown unchecked before any request is sent, so the callback is
			// never called.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void updateGeofence(final Geofence geofence,
			final GeofenceHandlerCallback callback) {
		// Create the response implementation
		BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
			@Override
			public void onResponseReceived(
					final BaseConnection.ConnectionMessageStatus status, final Object data) {
				// Register the response handler
				performCallback(new Runnable() {
					@Override
					public void run() {
						// Was the request successful?
						String error = null;
						if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
							// If the geofence is a dynamic type geofence, we update the points
							if ("dyna".equals(geofence.getType()) && m_lastProximityLocation != null) {
								LatLng[] points = new LatLng[] {
										new LatLng(m_lastProximityLocation[0],m_lastProximityLocation[1])
								};
								
								geofence.setPointsArray(points);
							}
							
							// Update the entry in the database
							m_dbSource.update(geofence);
							
							// Inform the observers
							Set<String> changedKeys = new HashSet<String>();
							informUpdateItemWithID(geofence.getGeofenceID(), changedKeys);
						} else {
							// Reverts the geofence data based on what is stored in the database
							if (geofence.isAttached()) {
								// Only an entity attached to the session can be reverted. A
								// detached one keeps the edits the server rejected.
								geofence.refresh();
							}
							
							// Determine the error message
							error = getErrorMessage(status);
						}
						
						// Callback the result
						if (callback != null) {
							callback.didCompleteRequest(error == null, error, null);
						}
					}
				});
			}
		};
		
		// Create the server request
		try {
			JSONObject data;
			
			data = new JSONObject();
			data.put("geofence_id", geofence.getGeofenceID());
			data.put("color", geofence.getColorString());
			if(geofence.getPoints() != null && geofence.getPoints().length() > 0){
				data.put("points", new JSONArray(geofence.getPoints()));
			} else {
				data.put("points", new JSONArray("[]"));				
			}
			data.put("name", geofence.getName());
			data.put("type", geofence.getType());
			// JSONObject rejects NaN and infinite numbers. The radius is reset to 0 on the model
			// itself, so the local geofence keeps 0 even if the request fails.
			if(geofence.getRadius() == null || geofence.getRadius().isNaN() || geofence.getRadius().isInfinite()){
				geofence.setRadius(0.0f);
			}
			data.putOpt("radius", geofence.getRadius());
			String photoString = "";
			if(geofence.getPhoto() != null){
				photoString = Base64.encodeToString(geofence.getPhoto(), Base64.DEFAULT);
			}
			data.put("photo", photoString);			
			
			
			// Create the request
			m_connection.requestUpdateGeofence(data, response);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void updateDynamicGeofenceLocation(final double latitude,
			final double longitude) {
		performCallback(new Runnable() {
			@Override
			public void run() {
				// Keep a reference to the value
				if (Double.isNaN(latitude) || latitude == 0.0 || Double.isNaN(longitude) || longitude == 0.0) {
					m_lastProximityLocation = null;
				} else {
					m_lastProximityLocation = new double[] { latitude, longitude };
				}
				
				// Find the dynamic geofence
				Geofence geofence = existingDynamicGeofence();
				if (geofence != null) {
					// The dynamic geofence takes the coordinates as given, without the NaN or zero
					// check applied above.
					geofence.setPointsArray(new LatLng[] { new LatLng(latitude,longitude) });
					m_dbSource.update(geofence);
					
					// Inform the observers
					Set<String> changedKeys = new HashSet<String>();
					changedKeys.add("points");
					
					informUpdateItemWithID(geofence.getGeofenceID(), changedKeys);
				}
			}
		});
	}
	
	@Override
	public void removeGeofence(final Geofence geofence,
			final GeofenceHandlerCallback callback) {
		// Create the response implementation
		BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
			@Override
			public void onResponseReceived(
					final BaseConnection.ConnectionMessageStatus status, final Object data) {
				// Register the response handler
				performCallback(new Runnable() {
					@Override
					public void run() {
						// Was the request successful?
						String error = null;
						if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
							// Inform the observers
							informWillRemoveItemWithID(geofence.getGeofenceID());
							
							// Remove the entry from the database
							final DaoSession session = m_dbSource;
							session.runInTx(new Runnable() {
								@Override
								public void run() {
									// Refresh the existing schedules
									geofence.resetGeofenceSchedules();
									
									// The geofence must still be stored locally; otherwise
									// newGeofence is null and the loop below throws.
									Geofence newGeofence = existingGeofence(geofence.getGeofenceID());
									List<GeofenceSchedule> schedules = newGeofence.getGeofenceSchedules();
									for (GeofenceSchedule schedule : schedules) {
										List<TrackerGeofenceSchedule> trackerSchedules = schedule.getTrackerGeofenceSchedules();
										for (TrackerGeofenceSchedule trackerSchedule : trackerSchedules) {
											// Tracker relations are deleted before their schedule,
											// and schedules before the geofence, so no remaining
											// row refers to a deleted one.
											session.delete(trackerSchedule);
										}
										
										// Delete the schedule itself
										session.delete(schedule);
									}
									
									// Now delete the geofence
									session.delete(geofence);
								}
							});
							
							// Remove it from the list of scheduled geofences if it exists in it
							m_scheduledGeofences.remove(geofence.getGeofenceID());
						} else {
							// Determine the error message
							error = getErrorMessage(status);
						}
						
						// Callback the result
						if (callback != null) {
							callback.didCompleteRequest(error == null, error, null);
						}
					}
				});
			}
		};
		
		// Create the server request
		try {
			JSONObject data = new JSONObject();
			data.put("geofence_id", geofence.getGeofenceID());
			
			// Create the request
			m_connection.requestDeleteGeofence(data, response);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void loadScheduleIntoGeofence(final Geofence geofence,
			final GeofenceHandlerCallback callback) {
		// Check whether we have already loaded the schedules into this geofence
		Long geofenceID = geofence.getGeofenceID();
		// Schedules already mirrored locally are not fetched again. The callback is still queued,
		// so callers always get an asynchronous reply.
		if (m_scheduledGeofences.contains(geofenceID)) {
			performCallbackAfter(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.didCompleteRequest(true, null, null);
					}
				}
			});
		} else {
			// Otherwise, create the response implementation and perform the request
			BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
				@Override
				public void onResponseReceived(
						final BaseConnection.ConnectionMessageStatus status,
						final Object data) {
					// Register the response handler
					performCallback(new Runnable() {
						@Override
						public void run() {
							// Was the request successful?
							String error = null;
							if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
								handleLoadScheduleIntoGeofence(geofence, (JSONArray)data);
								// The ID is marked loaded only after a successful reply, so a
								// failed request is retried on the next call.
								m_scheduledGeofences.add(geofence.getGeofenceID());
							} else {
								// Determine the error message
								error = getErrorMessage(status);
							}
							
							// Callback the result
							if (callback != null) {
								callback.didCompleteRequest(error == null, error, null);
							}
						}
					});
				}
			};
			
			// Create the server request
			try {
				JSONObject requestData = new JSONObject();
				requestData.put("geofence_id", geofenceID);
				
				// Call the request
				m_scheduleConnection.requestGetSchedules(requestData, response);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private void handleLoadScheduleIntoGeofence(final Geofence geofence, final JSONArray data) {
		// Execute the data insertion in a transaction
		final DaoSession session = m_dbSource;
		session.runInTx(new Runnable() {
			@Override
			public void run() {
				// Refresh the existing schedules
				geofence.resetGeofenceSchedules();
				
				// Clean up all existing geofence schedules and tracker geofence schedules as they get replaced
				// with the new values
				List<GeofenceSchedule> schedules = geofence.getGeofenceSchedules();
				for (GeofenceSchedule schedule : schedules) {
					List<TrackerGeofenceSchedule> trackerSchedules = schedule.getTrackerGeofenceSchedules();
					for (TrackerGeofenceSchedule trackerSchedule : trackerSchedules) {
						session.delete(trackerSchedule);
					}
					
					// Delete the schedule itself
					session.delete(schedule);
				}
				
				// Get the list of trackers querying for their IDs
				Query<Tracker> trackerQuery = session.queryBuilder(Tracker.class)
						.where(TrackerDao.Properties.TrackerID.eq(""))
						.build().forCurrentThread();
				
				// Now add the new set of geofence schedules
				int dataSize = data.length();
				for (int i = 0; i < dataSize; i++) {
					try {
						// Retrieve the data
						JSONObject scheduleData = data.getJSONObject(i);
						
						// Create the geofence schedule element
						GeofenceSchedule schedule = new GeofenceSchedule();
						// The foreign key is the local row id (getId), not the server geofence ID
						// used in the requests.
						schedule.setGeofenceFK(geofence.getId());
						
						schedule.setScheduleID(scheduleData.optString("schedule_id"));
						schedule.setEntryAlertEnabled(scheduleData.optInt("notify_entry") == 1);
						schedule.setEntrySound(scheduleData.optString("entry_sound"));
						schedule.setExitAlertEnabled(scheduleData.optInt("notify_exit") == 1);
						schedule.setExitSound(scheduleData.optString("exit_sound"));
						schedule.setWeeklySchedule(scheduleData.optInt("weekdays"));
						schedule.setMonitoringStart(scheduleData.optInt("start_time"));
						schedule.setMonitoringEnd(scheduleData.optInt("end_time"));
						schedule.setAllDay(scheduleData.optBoolean("all_day"));
						schedule.setAllTrackers(scheduleData.optInt("all_trackers") == 1);
						
						// Insert the schedule into the database (we need to do this to have the ID inserted
						// so we can create the tracker geofence schedule relations)
						long actualScheduleID = session.insert(schedule);
						
						// Now, create the tracker geofence schedules
						JSONArray trackerIDs = scheduleData.getJSONArray("trackers");
						for (int j = 0; j < trackerIDs.length(); j++) {
							// Find the tracker id
							trackerQuery.setParameter(0, trackerIDs.getString(j));
							// unique() gives null for a tracker that is not stored here yet; that
							// tracker gets no relation.
							Tracker tracker = trackerQuery.unique();
							if (tracker == null) {
								continue;
							}
							Long actualTrackerID = tracker.getId();
							
							TrackerGeofenceSchedule trackerSchedule = new TrackerGeofenceSchedule();
							trackerSchedule.setTrackerFK(actualTrackerID);
							trackerSchedule.setGeofenceScheduleFK(actualScheduleID);
							
							// Insert the schedule into the database
							session.insert(trackerSchedule);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Now refresh again the geofence to contain the new list of schedules
				geofence.resetGeofenceSchedules();
			}
		});
	}
	
	@Override
	public void updateSchedulesInGeofence(final Geofence geofence,
			final List<GeofenceSchedule> schedules,
			final GeofenceHandlerCallback callback) {
		// Create the response implementation
		BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
			@Override
			public void onResponseReceived(
					final BaseConnection.ConnectionMessageStatus status, final Object data) {
				// Register the response handler
				performCallback(new Runnable() {
					@Override
					public void run() {
						// Was the request successful?
						String error = null;
						if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
							// Execute the change in the database in a transaction
							final DaoSession session = m_dbSource;
							session.runInTx(new Runnable() {
								@Override
								public void run() {
									// Refresh the geofence
									geofence.resetGeofenceSchedules();
									
									// Remove all schedules that are no longer present, and add those that are now
									// present
									List<GeofenceSchedule> oldSchedules = geofence.getGeofenceSchedules();
									// Old schedules that compare equal to one in the new list are
									// kept. Only the ones left over are deleted with their tracker
									// relations.
									oldSchedules.removeAll(schedules);
									for (GeofenceSchedule schedule : oldSchedules) {
										List<TrackerGeofenceSchedule> trackerSchedules = schedule.getTrackerGeofenceSchedules();
										for (TrackerGeofenceSchedule trackerSchedule : trackerSchedules) {
											session.delete(trackerSchedule);
										}
										
										// Delete the schedule itself
										session.delete(schedule);
									}
									
									// Add all schedules that are new to the geofence (or existing ones that have not
									// been deleted) to the database
									for (GeofenceSchedule schedule : schedules) {
										// Make sure it is linked to the geofence
										schedule.setGeofence(geofence);
										Long actualScheduleID = session.insertOrReplace(schedule);
										// insertOrReplace returns the row id. Writing it back
										// makes the tracker relations below point at the stored
										// row.
										schedule.setId(actualScheduleID);
										
										// Update the tracker geofence schedule relations
										List<TrackerGeofenceSchedule> trackerSchedules = schedule.getTrackerGeofenceSchedules();
										for (TrackerGeofenceSchedule trackerSchedule : trackerSchedules) {
											// Make sure the relations are with the schedule
											trackerSchedule.setGeofenceScheduleFK(actualScheduleID);
											
											// Creates the database entry in the schedule
											session.insertOrReplace(trackerSchedule);
										}
									}
									
									// Remove the geofence ID from the scheduled geofences
									m_scheduledGeofences.remove(geofence.getGeofenceID());
								}
							});
						} else {
							// Determine the error message
							error = getErrorMessage(status);
						}
						
						// Callback the result
						if (callback != null) {
							callback.didCompleteRequest(error == null, error, null);
						}
					}
				});
			}
		};
		
		// Create the server request
		try {
			JSONObject data = new JSONObject();
			data.put("geofence_id", geofence.getGeofenceID());
			
			// Prepare the schedule data
			JSONArray scheduleData = new JSONArray();
			for (GeofenceSchedule schedule : schedules) {
				JSONObject item = new JSONObject();
				
				// Read all the values first
				String scheduleId = schedule.getScheduleID();
				boolean entryAlert = schedule.getEntryAlertEnabled();
				boolean exitAlert = schedule.getExitAlertEnabled();
				boolean allDay = schedule.getAllDay();
				boolean allTrackers = schedule.getAllTrackers();
				
				// Now create the values in the JSON object
				item.putOpt("schedule_id", scheduleId);
				// Flags are sent as 1/0 and read back with optInt(...) == 1 when schedules are
				// loaded; all_day is a JSON boolean both ways.
				item.put("notify_entry", entryAlert ? 1 : 0);
				item.putOpt("entry_sound", schedule.getEntrySound());
				item.put("notify_exit", exitAlert ? 1 : 0);
				item.putOpt("exit_sound", schedule.getExitSound());
				item.put("weekdays", schedule.getWeeklySchedule());
				item.put("start_time", schedule.getMonitoringStart());
				item.put("end_time", schedule.getMonitoringEnd());
				item.put("all_day", allDay);
				item.put("all_trackers", allTrackers ? 1 : 0);
				
				// Create the tracker ID data if the all trackers flag is set to OFF
				JSONArray trackerIDsData = new JSONArray();
				// With all_trackers set, an empty "trackers" array is still sent. The loading side
				// reads that key with getJSONArray, which throws when the key is absent.
				if (!allTrackers) {
					// Gets all trackers and puts them into the list
					List<TrackerGeofenceSchedule> trackerSchedules = schedule.getTrackerGeofenceSchedules();
					for (TrackerGeofenceSchedule trackerSchedule : trackerSchedules) {
						// This sends the tracker's server ID, the same value looked up by
						// TrackerID when schedules are loaded.
						trackerIDsData.put(trackerSchedule.getTracker().getTrackerID());
					}
				}
				item.put("trackers", trackerIDsData);
				
				// Put the item into the schedule data
				scheduleData.put(item);
			}
			
			// Put the schedule data
			data.put("schedules", scheduleData);
			
			// Create the request
			m_scheduleConnection.requestUpdateSchedules(data, response);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void registerListObserver(final GeofenceListObserver listObserver) {
		// The observer is added inside the queued runnable; informInitialLoad then queues its own
		// notification for this observer alone.
		performCallback(new Runnable() {
			@Override
			public void run() {
				m_listObservers.add(listObserver);
				
				// Inform the callback of the initial load
				informInitialLoad(listObserver);
			}
		});
	}
	
	@Override
	public void unregisterListObserver(final GeofenceListObserver listObserver) {
		performCallback(new Runnable() {
			@Override
			public void run() {
				m_listObservers.remove(listObserver);
			}
		});
	}
	
	/**
	 * Method that will inform all observers that a load request of the geofences from the server is happening.
	 */
	public void informWillLoad() {
		// Observers are told a load is starting; a later successful load call sets the flag again.
		m_hasLoaded = false;
		informInitialLoad(null);
	}
	
	/**
	 * Method that will inform the observers of the initial load state of the geofences. If the geofences have been
	 * loaded, it will pass the list of geofences to the observer(s); otherwise, it will simply inform the observers
	 * that the geofences are being loaded from the server.
	 * @param listObserver Optional argument to indicate that the information should only be sent to one observer (used
	 * when registering to the list observer to inform it of the current state of the geofences).
	 */
	public void informInitialLoad(GeofenceListObserver listObserver) {
		// The loaded state is captured now, so the queued runnable reports the state at call time
		// and not at run time.
		final boolean hasLoaded = m_hasLoaded;
		
		// Keep a final reference to the observer for use in the callback
		final GeofenceListObserver fListObserver = listObserver;
		
		// If the observer is not null, only that observer is informed
		performCallback(new Runnable() {
			@Override
			public void run() {
				// Get all listeners to call
				Set<GeofenceListObserver> listObservers = m_listObservers;
				// A single observer gets its own one-element set, so the shared observer set is
				// left alone.
				if (fListObserver != null) {
					listObservers = new HashSet<GeofenceListObserver>();
					listObservers.add(fListObserver);
				}
				
				// If the list has been loaded, create a list of geofence and call the callback; otherwise,
				// only inform that we will begin loading geofences
				if (hasLoaded) {
					// Get the list of geofences
					Query<Geofence> query = m_dbSource.queryBuilder(Geofence.class)
							.orderAsc(GeofenceDao.Properties.Name)
							.build()
							.forCurrentThread();
					List<Geofence> geofences = query.list();
					
					// Call the callback
					for (GeofenceListObserver listObserver : listObservers) {
						listObserver.didLoadGeofences(geofences);
					}
				} else {
					// Call all observers for loading geofences
					for (GeofenceListObserver listObserver : listObservers) {
						listObserver.willLoadGeofences();
					}
				}
			}
		});
	}
	
	/**
	 * Method that will inform the observers that the geofence has been updated (although the data has been updated
	 * in the service, it needs to be reloaded to the observer).
	 * @param geofenceID ID of the geofence
	 * @param changes Coalesced list of model properties that have been changed in the internal state of the geofence
	 * model.
	 */
	public void informUpdateItemWithID(final Long geofenceID, final Set<String> changes) {
		// Ensure performance on the callback queue
		performCallback(new Runnable() {
			@Override
			public void run() {
				// Find the geofence with the geofence ID
				Geofence geofence = existingGeofence(geofenceID);
				
				// Inform the observers
				Set<GeofenceListObserver> listObservers = m_listObservers;
				for (GeofenceListObserver listObserver : listObservers) {
					listObserver.didUpdateGeofence(geofence, changes);
				}
			}
		});
	}
	
	/**
	 * Method that informs the observers that a new geofence has been added.
	 * @param geofenceID ID of the geofence
	 */
	public void informNewItemWithID(final Long geofenceID) {
		// Ensure performance on the callback queue
		performCallback(new Runnable() {
			@Override
			public void run() {
				// Find the geofence with the geofence ID
				Geofence geofence = existingGeofence(geofenceID);
				
				// Inform the observers
				Set<GeofenceListObserver> listObservers = m_listObservers;
				for (GeofenceListObserver listObserver : listObservers) {
					listObserver.didAddGeofence(geofence);
				}
			}
		});
	}
	
	/**
	 * Method that is called when the geofence is being removed. After this method is called, the geofence will be
	 * deleted from the database; the geofence can still be identified by the geofence ID.
	 * @param geofenceID ID of the geofence
	 */
	public void informWillRemoveItemWithID(final Long geofenceID) {
		// Ensure performance on the callback queue
		performCallback(new Runnable() {
			@Override
			public void run() {
				// Find the geofence with the geofence ID
				Geofence geofence = existingGeofence(geofenceID);
				
				// Inform the observers
				Set<GeofenceListObserver> listObservers = m_listObservers;
				for (GeofenceListObserver listObserver : listObservers) {
					listObserver.willRemoveGeofence(geofence);
				}
			}
		});
	}
}
