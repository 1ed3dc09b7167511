/*
 * Receives push data messages, filters them by the user's notification settings and news tags,
 * records each one in the local notification database, and posts it as a system notification.
 * onMessageReceived reads topic, title, message, url and thumbnail from the data map and, when
 * allowed, hands them to sendNotification. sendNotification stores the row first, then derives the
 * notification id from the new row count, registers five channels on Android O and later, and
 * picks the channel, icon and group from the topic. On Android N and later, news, reviews,
 * messages and videos also repost a group summary under a fixed id. onNewToken passes a refreshed
 * messaging token and the messages preference to a server registration helper.
 */
package com.welnoria.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.welnoria.android.R;
import com.welnoria.android.activity.GSMArenaNoAdActivity;
import com.welnoria.android.activity.NotificationActivity;
import com.welnoria.android.data.preference.AppPreference;
import com.welnoria.android.data.sqlite.NotificationDbController;
import com.welnoria.android.utility.AnalyticsUtils;
import com.welnoria.android.utility.GSMArenaDoMessageRegistrationWithOurServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reassigned from the system service on every sendNotification call, so it is only set after
     * the first message has been shown.
     */
    NotificationManager notificationManager;
    /**
     * Each channel id is also used as the group key for that topic's notifications, so one string
     * ties a notification to both its channel and its bundle.
     */
    String NOTIFICATION_CHANNEL_ID_ANNOUNCEMENTS = "gsmarena_announcements_channel";
    String NOTIFICATION_CHANNEL_ID_NEWS = "gsmarena_news_channel";
    String NOTIFICATION_CHANNEL_ID_REVIEWS = "gsmarena_review_channel";
    String NOTIFICATION_CHANNEL_ID_MESSAGES = "gsmarena_messages_channel";
    String NOTIFICATION_CHANNEL_ID_VIDEOS = "gsmarena_videos_channel";

    /**
     * Stores the message, builds the tap target, makes sure the channels exist, then posts one
     * notification and, for grouped topics, its summary. The insert must come before the id is
     * computed, because the id depends on the row count after the insert.
     */
    private void sendNotification(String topic, String title, String msg, String url, String thumb) {
        NotificationDbController notificationDbController = new NotificationDbController(this);
        notificationDbController.insertData(topic, title, msg, url, thumb);
        PendingIntent pendingIntent;
        Intent intent;
        // A non-empty url opens that page directly in GSMArenaNoAdActivity, with from_push marking
        // the launch as coming from a notification; a null or empty url falls back to the stored
        // notification list.
        if (url!=null && !url.isEmpty())
        {
            intent = new Intent(this, GSMArenaNoAdActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("from_push",true);
        }
        else
        {
            intent = new Intent(this, NotificationActivity.class);
        }

        // If the target activity is already in the task, the activities above it are cleared so
        // the tap brings it to the front instead of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntent matching ignores extras but compares the action, so a per-message
        // timestamp action keeps each notification's PendingIntent separate. Without it,
        // FLAG_UPDATE_CURRENT would overwrite the title and url of an earlier, still-visible
        // notification with the newest ones.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_IMMUTABLE stops the receiving side from changing the intent, and recent Android
        // versions require either it or FLAG_MUTABLE.
        pendingIntent = PendingIntent.getActivity(this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Group summaries always open the notification list
        Intent summaryIntent = new Intent(this, NotificationActivity.class);
        summaryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // summaryIntent carries no extras, so summaries sharing one PendingIntent still open
        // the same list.
        PendingIntent summaryPendingIntent = PendingIntent.getActivity(this,
                0 /* Request code */,
                summaryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels only exist from Android O. Creating a channel whose id is already registered
        // does not add a duplicate, so repeating this on every message is harmless, and the user's
        // own changes to importance are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            NotificationChannel androidChannel = NotificationChannelFactory.create(NOTIFICATION_CHANNEL_ID_ANNOUNCEMENTS, "Announcements", NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.setDescription(getString(R.string.notification_channel_description_announcements));
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);

            notificationManager.createNotificationChannel(androidChannel);

            androidChannel = NotificationChannelFactory.create(NOTIFICATION_CHANNEL_ID_NEWS, "News", NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.setDescription(getString(R.string.notification_channel_description_news));
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(androidChannel);
            androidChannel = NotificationChannelFactory.create(NOTIFICATION_CHANNEL_ID_REVIEWS, "Reviews", NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.setDescription(getString(R.string.notification_channel_description_reviews));
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(androidChannel);
            androidChannel = NotificationChannelFactory.create(NOTIFICATION_CHANNEL_ID_MESSAGES, "Messages", NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.setDescription(getString(R.string.notification_channel_description_messages));
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(androidChannel);
            androidChannel = NotificationChannelFactory.create(NOTIFICATION_CHANNEL_ID_VIDEOS, "Videos", NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.setDescription(getString(R.string.notification_channel_description_videos));
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(androidChannel);
        }

        // Only applied to builders that stay under the five-notification limit below; on Android O
        // and later the channel settings decide the actual sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;

        // The id is the stored row count past the summaries' fixed ids 1 to 4. For example, with 3
        // rows before the insert the id is 8, so each new message gets a fresh id instead of
        // replacing the last one or a summary.
        int notificationId = notificationDbController.getAllData().size() + 4;

        // Stays 0 below Android M, where active notifications cannot be queried, so on those
        // versions every message plays sound and vibration.
        int activeNotiCount = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Counts every notification this app is currently showing, summaries included. For
            // example, three news items plus their summary give 4, so the next message still
            // alerts, while a count of 5 makes it silent.
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            activeNotiCount = activeNotifications.length;
        }

        // Sound and vibration only while fewer than 5 notifications are showing
        switch (topic) {
            // Topic matching is exact and case-sensitive. A topic such as "News" or
            // "breaking_news" falls through to the default case.
            case "news":
                notificationBuilder  = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_NEWS)
                        .setSmallIcon(R.drawable.news_noti)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setGroup(NOTIFICATION_CHANNEL_ID_NEWS);

                if(activeNotiCount < 5)
                    notificationBuilder.setVibrate(new long[]{0, 250, 250, 250}).setSound(defaultSoundUri);
                else
                    notificationBuilder.setVibrate(null).setSound(null);

                notificationManager.notify(notificationId, notificationBuilder.build());

                // Group summaries are used from Android N. The summary takes this message's title
                // and text, and because it always reuses id 1, each news message replaces the
                // previous news summary instead of adding a new one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_NEWS)
                            .setSmallIcon(R.drawable.news_noti)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setContentIntent(summaryPendingIntent)
                            .setGroup(NOTIFICATION_CHANNEL_ID_NEWS)
                            .setGroupSummary(true);
                    notificationManager.notify(1, summaryNotificationBuilder.build());
                }

                break;
            case "reviews":
                notificationBuilder  = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_REVIEWS)
                        .setSmallIcon(R.drawable.reviews_noti)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setGroup(NOTIFICATION_CHANNEL_ID_REVIEWS);

                if(activeNotiCount < 5)
                    notificationBuilder.setVibrate(new long[]{0, 250, 250, 250}).setSound(defaultSoundUri);
                else
                    notificationBuilder.setVibrate(null).setSound(null);
                notificationManager.notify(notificationId, notificationBuilder.build());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_REVIEWS)
                            .setSmallIcon(R.drawable.reviews_noti)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setContentIntent(summaryPendingIntent)
                            .setGroup(NOTIFICATION_CHANNEL_ID_REVIEWS)
                            .setGroupSummary(true);
                    // Fixed id 2 is reserved for the reviews summary, in the same way that ids 1,
                    // 3 and 4 are reserved for news, messages and videos.
                    notificationManager.notify(2, summaryNotificationBuilder.build());
                }
                break;
            case "messages":
                notificationBuilder  = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_MESSAGES)
                        .setSmallIcon(R.drawable.message_noti)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setGroup(NOTIFICATION_CHANNEL_ID_MESSAGES)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                if(activeNotiCount < 5)
                notificationBuilder.setVibrate(new long[]{0, 250, 250, 250}).setSound(defaultSoundUri);
                else
                notificationBuilder.setVibrate(null).setSound(null);
                notificationManager.notify(notificationId, notificationBuilder.build());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_MESSAGES)
                            .setSmallIcon(R.drawable.message_noti)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setContentIntent(summaryPendingIntent)
                            .setGroup(NOTIFICATION_CHANNEL_ID_MESSAGES)
                            .setGroupSummary(true);
                    notificationManager.notify(3, summaryNotificationBuilder.build());
                }
                break;
            case "videos":
                notificationBuilder  = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_VIDEOS)
                        .setSmallIcon(R.drawable.videos_noti)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setGroup(NOTIFICATION_CHANNEL_ID_VIDEOS);
                if(activeNotiCount < 5)
                notificationBuilder.setVibrate(new long[]{0, 250, 250, 250}).setSound(defaultSoundUri);
                else
                notificationBuilder.setVibrate(null).setSound(null);
                notificationManager.notify(notificationId, notificationBuilder.build());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_VIDEOS)
                            .setSmallIcon(R.drawable.videos_noti)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setContentIntent(summaryPendingIntent)
                            .setGroup(NOTIFICATION_CHANNEL_ID_VIDEOS)
                            .setGroupSummary(true);
                    notificationManager.notify(4, summaryNotificationBuilder.build());
                }
                break;
            // Announcements are grouped but never get a summary, so on Android N and later the
            // system bundles them on its own once several are showing.
            case "announcements":
                notificationBuilder  = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_ANNOUNCEMENTS)
                        .setSmallIcon(R.drawable.gsmarena_icon_splash_noti)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setGroup(NOTIFICATION_CHANNEL_ID_ANNOUNCEMENTS);
                if(activeNotiCount < 5)
                notificationBuilder.setVibrate(new long[]{0, 250, 250, 250}).setSound(defaultSoundUri);
                else
                notificationBuilder.setVibrate(null).setSound(null);

                notificationManager.notify(notificationId, notificationBuilder.build());
                break;
            // Any other topic posts on the announcements channel without a group, so these
            // notifications are never bundled under a summary.
            default:
                notificationBuilder  = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_ANNOUNCEMENTS)
                        .setSmallIcon(R.drawable.gsmarena_icon_splash_noti)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
                if(activeNotiCount < 5)
                    notificationBuilder.setVibrate(new long[]{0, 250, 250, 250}).setSound(defaultSoundUri);
                notificationManager.notify(notificationId, notificationBuilder.build());
                break;
        }
    }

    /**
     * Only data payloads are handled here. A message with an empty data map, or a user who has
     * notifications switched off, produces no database row and no notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            if(AppPreference.getInstance(this).isNotificationOn()) {
                // Map.get returns null for a missing key, so any of these five values can be null
                // when it reaches sendNotification.
                String topic = data.get("topic");
                String title = data.get("title");
                String msg = data.get("message");
                String url = data.get("url");
                String thumb = data.get("thumbnail");

                //custom event
                AnalyticsUtils.getAnalyticsUtils(getBaseContext()).trackNotificationReceivedEvent(topic, title);

                // A substring check, so a topic such as "tech_news" is also filtered by tags here,
                // even though the switch in sendNotification treats it as an unknown topic.
                if(topic.contains("news")) {
                    String tags = data.get("tags");
                    // If the personal-news preference is off, or the push carries no tags, the
                    // message is shown unconditionally through the else branch.
                    if (AppPreference.getInstance(getBaseContext()).getBoolean("perf_notification_news_yours", false) && (tags!=null && !tags.isEmpty())) { // Only notify when a pushed tag matches one of the user's news tags
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String jYourNewsTags = prefs.getString("YourNewsTags", null);
                        // When the preference is on but no saved tags exist (null, empty or "[]"),
                        // nothing is shown, since no tag can match.
                        if (jYourNewsTags != null && !jYourNewsTags.isEmpty() && !jYourNewsTags.equals("[]")) {
                            ArrayList<String> yourNewsTags = new Gson().fromJson(jYourNewsTags, ArrayList.class);

                            // Pushed tags are separated by '#'. For example, "android#samsung"
                            // splits into [android, samsung], and saved tags ["samsung"] share one
                            // element, so disjoint is false and the notification is sent.
                            ArrayList<String> pushNewsTags = new ArrayList<String>(Arrays.asList(tags.split("#")));
                            if (!Collections.disjoint(pushNewsTags, yourNewsTags)) {
                                sendNotification(topic, title, msg, url, thumb);
                            }
                        }
                    } else {
                        sendNotification(topic, title, msg, url, thumb);
                    }
                } else {
                    sendNotification(topic, title, msg, url, thumb);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The messages preference defaults to false when unset, and its value is sent with the new
        // token so the registration can reflect that choice.
        Boolean isEnabled = AppPreference.getInstance(getBaseContext()).getBoolean("perf_notification_messages", false);
        GSMArenaDoMessageRegistrationWithOurServer registerService = new GSMArenaDoMessageRegistrationWithOurServer(getBaseContext(), token, isEnabled);
        registerService.execute();
    }
}
