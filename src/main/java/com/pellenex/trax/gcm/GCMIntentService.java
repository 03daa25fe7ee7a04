/*
 * Receives GCM push intents on the IntentService worker thread and turns data messages with a
 * non-empty "body" into system notifications that open TraxActivity. onHandleIntent reads the
 * message type, onHandleGCMData pulls out the body, sound name and an ID, and postMessage builds
 * the notification through protected hooks that subclasses can override. The notification ID
 * combines a tracker's index in a static list shared by all instances with a bit for the
 * notification type, so a new message for the same tracker and type replaces the earlier one.
 */
package com.pellenex.trax.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.tools.TraxAudioHelper;

import java.util.LinkedList;

public class GCMIntentService extends IntentService {
	/**
	 * Tracker IDs in first-seen order; a tracker's position is its part of the notification ID.
	 * Being static, the indexes survive across service instances for as long as the process lives.
	 */
	protected static LinkedList<String> trackerIdList;

	public GCMIntentService() {
		super("WTSGCMIntentService"); // calls IntentService(name), this is the name of the Worker Thread
		// Created only once, so later service instances keep the indexes already handed out.
		if (trackerIdList == null) {
			trackerIdList = new LinkedList<String>();
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras(); // the push data
		// Pushes without extras data are ignored; only non-empty bundles reach onHandleGCMData.
		if (!extras.isEmpty()) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
			onHandleGCMData(messageType, extras);
		}
	}

	protected boolean onHandleGCMData(String messageType, Bundle data) {
		boolean hasBeenPosted = false;
		// handle push types here
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			int notificationID = getActivityIdFromBundle(data);
			String message = data.getString("body", null);
			String soundName = data.getString("sound", null);

			// A missing or empty body posts nothing and the method returns false; deleted and
			// send-error types also return false.
			if((message != null) && !message.isEmpty()) {
				hasBeenPosted = postMessage(notificationID, message, soundName);
			}
		}
		else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			// message deleted
		}
		else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			// message error
		}

		return hasBeenPosted;
	}

	boolean shouldDiscardMessage() {
		WTSApplication app = (WTSApplication)getApplication();
		return app.hasServiceConnectors();
	}

	private boolean postMessage(int notificationID, String message, String soundName) {
		boolean postedMessage = false;

		Context context = getApplicationContext();

		Intent notificationIntent = getIntentForContext(context);
		// reuse the activity if it is already on top
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// put the notification ID in the intent, we need it to process the click on the notification
		notificationIntent.putExtra("notifID", notificationID);

		// The notification ID doubles as the request code, so each ID gets its own PendingIntent,
		// and FLAG_UPDATE_CURRENT refreshes the "notifID" extra when an ID repeats.
		PendingIntent intent = getPendingIntent(notificationID, context, notificationIntent);

		NotificationCompat.Builder mBuilder = getBuilder();
		setContentTitleOnBuilder(mBuilder);
		mBuilder.setContentText(message);
		setPendingIntentForBuilder(intent, mBuilder);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.ic_stat_notification);

		// Sound, vibration and lights all start as system defaults.
		int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		Uri alarmSound = getUriForSound(soundName);
		if(alarmSound != null) {
			mBuilder.setSound(alarmSound);
			// DEFAULT_SOUND must be cleared when a custom sound resolves, otherwise the default
			// sound overrides the one set by setSound.
			defaults &= ~Notification.DEFAULT_SOUND;
		}
		mBuilder.setDefaults(defaults);

		// notify with an ID already on screen replaces that notification rather than adding a
		// second one.
		notifyNotificationManager(notificationID, mBuilder);
		postedMessage = true;

		return postedMessage;
	}

	protected NotificationCompat.Builder getBuilder() {
		return new NotificationCompat.Builder(this);
	}

	protected Uri getUriForSound(String name) {
		return TraxAudioHelper.getAudioUri(this, name);
	}

	protected void setContentTitleOnBuilder(NotificationCompat.Builder builder) {
		Resources resources = getResources();
		builder.setContentTitle(resources.getString(R.string.app_name));
		Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
		builder.setLargeIcon(bm);
	}

	protected void notifyNotificationManager(int notifID, NotificationCompat.Builder builder) {
		NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notifID, builder.build());
	}

	protected Intent getIntentForContext(Context context) {
		return new Intent(context, TraxActivity.class);
	}

	protected void setPendingIntentForBuilder(PendingIntent intent, NotificationCompat.Builder builder) {
		builder.setContentIntent(intent);
	}

	protected PendingIntent getPendingIntent(int notifID, Context context, Intent intent) {
		return PendingIntent.getActivity(context, notifID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected int getActivityIdFromBundle(Bundle data) {
		int result = 0;

		// add the index of the tracker id
		if (data.containsKey("tracker_id")) {
			String trackerId = data.getString("tracker_id");
			// For example, the second distinct tracker seen adds 1; with "fenceNotif" the ID
			// becomes 1 + 32768 = 32769.
			result += getKeyForTrackerId(trackerId);
		}

		// add a distinct power of two (from 2^15 up) for each notification type
		if (data.containsKey("type")) {
			String notifyType = data.getString("type");

			// Types take the bits 32768, 65536, 131072, 262144 and 524288; any other type adds
			// nothing, leaving only the tracker index.
			if (notifyType.equals("fenceNotif")) {
				result += 32768;
			}
			else if (notifyType.equals("battNotif")) {
				result += (32768 * 2);
			}
			else if (notifyType.equals("gpsNotif")) {
				result += (32768 * 2 * 2);
			}
			else if (notifyType.equals("speedNotif")) {
				result += (32768 * 2 * 2 *2);
			}
			else if (notifyType.equals("dropNotif")) {
				result += (32768 * 2 * 2 * 2 * 2);
			}
		}

		return result;
	}

	protected int getKeyForTrackerId(String trackerId) {
		// Unknown trackers are appended, so the first one seen gets 0, the next gets 1, and so on.
		if(!trackerIdList.contains(trackerId)) {
			trackerIdList.add(trackerId);
		}
		return Integer.valueOf(trackerIdList.indexOf(trackerId));
	}

}
