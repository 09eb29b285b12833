/*
 * Receives Firebase Cloud Messaging callbacks for the game. New push tokens go to the native
 * library. Data messages with an "mp_message" field become posted notifications, and "silent"
 * messages change the launcher icon after one second. The ids given to notifications and their
 * PendingIntents come from a static counter. An instance flag set during parsing decides whether a
 * notification is built and is cleared again after posting.
 */
package com.dorralio.mynba2k21.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dorralio.mynba2k21.CDAndroidJavaUtils;
import com.dorralio.mynba2k21.CDAndroidNativeCalls;
import com.dorralio.mynba2k21.LifeCycleEvents;
import com.dorralio.mynba2k21.StaticLibLoader;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CDFCMService extends FirebaseMessagingService {
	private static final boolean DEBUG = false;
	private static final String TAG = CDAndroidJavaUtils.class.getSimpleName();

	/**
	 * Fetched lazily in createNotification and reused for later posts on the same instance.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * Each posted notification takes the next id, so a new one never replaces an earlier one. It
	 * is shared by every instance, since the service is destroyed and created again between pushes.
	 */
	private static int notificationIdCounter = 0;
	/**
	 * Keys are lower-case, and lookups lower-case the incoming value, so "HIGH" and "high" match;
	 * unknown names fall back to high priority in createNotification.
	 */
	private static final Map<String, Integer> mPriority = createPriorityMap();
	/**
	 * Set true only when a data message carries "mp_message"; a notification-only payload sets it
	 * false, so such messages are never posted here.
	 */
	private boolean dataMessage = false;

	// Maps priority names to NotificationCompat priority values.
	private static Map<String, Integer> createPriorityMap() {

		Map<String, Integer> lMap = new HashMap<>();
		lMap.put("max", NotificationCompat.PRIORITY_MAX);
		lMap.put("high", NotificationCompat.PRIORITY_HIGH);
		lMap.put("default", NotificationCompat.PRIORITY_DEFAULT);
		lMap.put("low", NotificationCompat.PRIORITY_LOW);
		lMap.put("min", NotificationCompat.PRIORITY_MIN);
		return lMap;
	}

	// Override onNewToken to get new token
	@Override
	public void onNewToken(String token) {
		// Without the loaded native library the token can't be delivered, so it is dropped; null
		// or empty tokens are dropped too.
		if (!LifeCycleEvents.isSharedLibraryLoaded()) {
			return;
		}
		if (token == null || token.isEmpty()) {
			return;
		}
		// Link errors and any other failure are logged, so a bad native call never escapes the
		// service callback.
		try {
			CDAndroidNativeCalls.deliverString(67, token);
		} catch (final UnsatisfiedLinkError err) {
			Log.e(TAG,
				"UnsatisfiedLinkError while attempting to pass Firebase push token to the game.");
		} catch (final Exception e) {
			Log.e(TAG,
				"Exception while attempting to pass Firebase push token to the game.");
			e.printStackTrace();
		}
	}

	/**
	 * Reads a comma-separated list of launcher component names from assets/icons.txt. It enables
	 * the one named "Icon<index>" and disables every other. For example, "Icon0,Icon1,Icon2" with
	 * index 1 enables Icon1 and disables Icon0 and Icon2, while index 5 matches nothing and
	 * enables Icon0.
	 */
	public void setIconIndexLW(int iconIndex) {
		Log.e(TAG, String.format("setIconIndexLW(%d) running", iconIndex));
		if (iconIndex < 0) {
			Log.e(TAG, String.format(
				"setIconIndexLW: Index out of range: [%d]", iconIndex));
			return;
		}
		String NameList = null;
		// Any read failure is swallowed, leaving NameList null so the method logs that there are
		// no icons and returns.
		try {
			InputStream is = this.getAssets().open("icons.txt");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = is.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}
			baos.close();
			is.close();
			NameList = baos.toString();
		} catch (IOException e) {
		}

		String[] Names = null;
		if (NameList != null) {
			// A split limit of 0 drops trailing empty entries; names are not trimmed, so they must
			// match the component names exactly.
			Names = NameList.split(",", 0);
		}
		if (Names == null || Names.length == 0) {
			Log.e(TAG,
				String.format("setIconIndexLW: There are no Dynamic Icons",
					iconIndex));
			return;
		}

		String TargetName = "Icon" + String.valueOf(iconIndex);
		Boolean TargetExists = false;
		for (String name : Names) {
			if (name.equals(TargetName)) {
				TargetExists = true;
				break;
			}
		}
		// An index with no matching name falls back to the first listed name, so one icon always
		// stays enabled.
		if (!TargetExists) {
			TargetName = Names[0];
			Log.e(TAG, "setIconIndexLW: Invalid target name. Using default: " + TargetName);
		}

		for (String name : Names) {
			Boolean TargetStatus = name.equals(TargetName);
			try {
				// DONT_KILL_APP keeps the process running while components switch. A failure on
				// any name returns at once, leaving the names already handled in their new state.
				getPackageManager().setComponentEnabledSetting(new ComponentName("com.dorralio.mynba2k21", "com.dorralio.mynba2k21." + name), TargetStatus ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			} catch (Exception e) {
				Log.e(TAG, "setIconIndexLW: Error while setting IconIndex: " + name);
				return;
			}

			Log.e(TAG, String.format(
				"setIconIndexLW: Setting status for Icon [%s] : {%s}", name,
				TargetStatus ? "Enabled" : "Disabled"));
		}
	}

	// Used to handle incoming messages (data message)
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.e(TAG, "onMessageReceived()");

		String message = null;
		String priorityString = "high";
		String deepLinkingString = "";
		String channelId = "PUSH_CHANNEL_MISC";
		String campaignId = null;
		String messageId = null;
		String urlString = "";

		// Data fields are read first; the notification body is used only when there is no data
		// map.
		if (remoteMessage.getData() != null) {

			Log.e(TAG, "onMessageReceived() " + remoteMessage.getData().toString());

			if (remoteMessage.getData().containsKey("mp_silent")) {

				deepLinkingString = remoteMessage.getData().get("mp_silent");
				// Only a four-character "mp_silent" value, such as "true", marks the message
				// silent; other values fall through to normal handling.
				if (deepLinkingString.length() == 4) {
					Log.e(TAG, "onMessageReceived(): This message is SILENT");
					Log.e(TAG, "onMessageReceived(): All Silent Notifications change the icon for now.");


					// The icon change runs on its own single thread after a one-second delay
					// instead of inside this callback.
					ScheduledExecutorService iconExecutor = Executors.newSingleThreadScheduledExecutor();
					iconExecutor.schedule(new Runnable() {
							@Override
							public void run() {
								Log.e(TAG, "onMessageReceived(): Done waiting 1 seconds");
								if (remoteMessage.getData().containsKey("Chosen_Icon")) {
									String IconString = remoteMessage.getData().get("Chosen_Icon");
									Log.e(TAG, "onMessageReceived(): Icon from message: " + IconString);
									try {
										int IconValue = -1;
										if (IconString.length() > 0) {
											// A non-numeric value lands in the
											// NumberFormatException handler, and a negative one is
											// rejected inside setIconIndexLW.
											IconValue = Integer.parseInt(IconString);
											setIconIndexLW(IconValue);
											Log.e(TAG, String.format("setIconIndexLW(%d) ran", IconValue));
										} else {
											Log.e(TAG, "onMessageReceived(): Set Chosen_Icon to a valid int please. You entered: <blank string>");
										}
									} catch (NumberFormatException e) {
										Log.e(TAG, "onMessageReceived(): Set Chosen_Icon to a valid int please. You entered: " + IconString);
									}
								} else {
									Log.e(TAG, "onMessageReceived(): You must set desired icon index in Chosen_Icon json field in push notification");
								}
							}
						}, 1, TimeUnit.SECONDS);
					// The scheduled change still runs; the thread ends after it.
					iconExecutor.shutdown();

					// Silent messages end here and never post a notification.
					return;

				}
			}


			// Overwrites any "mp_silent" value that was copied into this variable but was not four
			// characters long.
			if (remoteMessage.getData().containsKey("deep_linking")) {
				deepLinkingString = remoteMessage.getData().get("deep_linking");
			}

			// Only a message with "mp_message" is displayable; its priority, channel and url are
			// read only in this case.
			if (remoteMessage.getData().containsKey("mp_message")) {
				message = remoteMessage.getData().get("mp_message");
				if (remoteMessage.getData().containsKey("mp_priority")) {
					priorityString = remoteMessage.getData().get("mp_priority");
				}
				if (remoteMessage.getData().containsKey("mp_channel_id")) {
					channelId = remoteMessage.getData().get("mp_channel_id");
				}
				// extract url from json payload
				if (remoteMessage.getData().containsKey("url")) {
					urlString = remoteMessage.getData().get("url");
				}
				dataMessage = true;
			}
			if (remoteMessage.getData().containsKey("mp_campaign_id")) {
				campaignId = remoteMessage.getData().get("mp_campaign_id");
			}
			if (remoteMessage.getData().containsKey("mp_message_id")) {
				messageId = remoteMessage.getData().get("mp_message_id");
			}
			// Read again outside the "mp_message" check, so the url is logged even for data
			// messages that won't be shown.
			if (remoteMessage.getData().containsKey("url")) {
				urlString = remoteMessage.getData().get("url");
				Log.e(TAG, "onMessageReceived() " + urlString);
			}

		} else if (remoteMessage.getNotification() != null) {
			message = remoteMessage.getNotification().getBody();
			dataMessage = false;
		}

		// An empty message text or a payload without "mp_message" posts nothing.
		if (message != null && !message.isEmpty() && dataMessage) {
			createNotification(message, priorityString, deepLinkingString, campaignId, messageId, channelId, urlString);
			// this is only relevant for data messages.
			dataMessage = false;
		}
	}

	/**
	 * Used before Jelly Bean, where getNotification takes the place of build(); it also advances
	 * the shared id counter.
	 */
	@SuppressWarnings("deprecation")
	private void deprecatedNotify(final NotificationCompat.Builder notificationBuilder) {
		mNotificationManager.notify(notificationIdCounter++, notificationBuilder.getNotification());
	}

	@SuppressWarnings("deprecation")
	private NotificationCompat.Builder deprecatedNotificationBuilder() {
		return new NotificationCompat.Builder(getApplication());
	}

	// Create and show a simple notification containing the received message.
	private void createNotification(String message, String priorityString, String deepLinkString, String campaignId, String messageId, String channelId, String urlString) {

		// Tapping the notification opens StaticLibLoader, and CLEAR_TOP removes any activities
		// above an existing instance.
		final Intent intent = new Intent(this, StaticLibLoader.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (deepLinkString != null && !deepLinkString.isEmpty()) {
			intent.putExtra("general_deep_linking", deepLinkString);
		}

		if (campaignId != null && !campaignId.isEmpty()) {
			// this will contain the mp_campaign_id
			intent.putExtra("mp_campaign_id", campaignId);
		}

		if (messageId != null && !messageId.isEmpty()) {
			// this will contain the mp_message_id
			intent.putExtra("mp_message_id", messageId);
		}

		if (channelId != null && !channelId.isEmpty()) {
			// this will contain the mp_channel_id
			intent.putExtra("mp_channel_id", channelId);
		}

		if (urlString != null && !urlString.isEmpty()) {
			// this will contain the url
			intent.putExtra("url", urlString);
			Log.e(TAG, "createNotification() with url : "+urlString);
		}

		// The notification's own id is the request code, and FLAG_UPDATE_CURRENT gives a reused one
		// this message's extras. FLAG_ONE_SHOT lets the PendingIntent be sent only once.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationIdCounter, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri soundUri = RingtoneManager
			.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		final NotificationCompat.Builder notificationBuilder;
		// From Android O the builder is created with the channel id; older versions use the
		// single-argument builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = new NotificationCompat.Builder(getApplication(), channelId);
		} else {
			notificationBuilder = deprecatedNotificationBuilder();
		}

		// The app name, icons and color are looked up by resource name at runtime through
		// getIdentifier.
		final String appName = getApplication().getString(
			getApplication().getResources().getIdentifier(
				"app_name", "string",
				getApplicationContext().getPackageName()));
		notificationBuilder.setContentTitle(appName);
		notificationBuilder.setContentText(message);

		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		// The light blinks 300 ms on and 2000 ms off.
		notificationBuilder.setLights(0xff0000, 300, 2000);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(soundUri);
		notificationBuilder.setContentIntent(pendingIntent);
		final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);
		notificationBuilder.setStyle(bigTextStyle);

		int priority = NotificationCompat.PRIORITY_HIGH;
		// For example, "Low" lower-cases to "low" and maps to PRIORITY_LOW, while "urgent" keeps
		// PRIORITY_HIGH.
		if (mPriority.containsKey(priorityString.toLowerCase(Locale.ROOT))) {
			priority = mPriority.get(priorityString.toLowerCase(Locale.ROOT));
		}

		notificationBuilder.setPriority(priority);
		notificationBuilder.setChannelId(channelId);

		// Lollipop and later get the silhouette icon tinted with cd_notification_color; earlier
		// versions use the launcher icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setSmallIcon(getApplication().getResources()
				.getIdentifier("ic_silhouette", "mipmap",
					getApplicationContext().getPackageName()));
			notificationBuilder.setColor(
				ContextCompat.getColor(getApplication(),
					getApplication().getResources().getIdentifier(
						"cd_notification_color", "color",
						getApplicationContext().getPackageName())));
		} else {
			notificationBuilder.setSmallIcon(getApplication().getResources()
				.getIdentifier("ic_launcher", "mipmap",
					getApplicationContext().getPackageName()));
		}

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The post-increment makes the notification id equal the PendingIntent request code:
			// with the counter at 3, both use 3 and the counter becomes 4.
			mNotificationManager.notify(notificationIdCounter++, notificationBuilder.build());
		} else {
			deprecatedNotify(notificationBuilder);
		}
	}
}
