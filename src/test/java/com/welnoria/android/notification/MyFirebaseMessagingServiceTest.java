/*
 * Feeds push data maps straight into MyFirebaseMessagingService.onMessageReceived. It then checks
 * what lands in NotificationDbController's table and in the notification manager: channel, group,
 * summary and tap intent. Further tests cover filtering by preferences and news tags, and the
 * NotificationActivity list built from stored rows. Rows inserted beforehand shift the
 * notification ids, which the tests read back by number.
 */
package com.welnoria.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.welnoria.android.activity.GSMArenaNoAdActivity;
import com.welnoria.android.activity.NotificationActivity;
import com.welnoria.android.data.sqlite.NotificationDbController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;
    private NotificationDbController db;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Reads the same table the service writes to; Robolectric gives each test a fresh
        // application, so the table starts empty.
        db = new NotificationDbController(context);
    }

    /**
     * Builds the payload the service reads. Title and message are derived from the topic so the
     * assertions can recognise them.
     */
    private void push(String topic, String url, String tags) {
        Map<String, String> data = new HashMap<>();
        data.put("topic", topic);
        data.put("title", topic + " title");
        data.put("message", topic + " message");
        data.put("url", url);
        data.put("tags", tags);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void storeRows(int count) {
        // Filler rows with empty url and tags, used only to move the id the next notification
        // gets.
        for (int i = 0; i < count; i++) db.insertData("old", "old", "old", "", "");
    }

    private Intent tapTarget(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newsPushIsStoredAndShownWithItsGroupSummary() {
        storeRows(4);
        push("news", "https://www.welnoria.com/app/news-1.php", null);

        ArrayList<ContentValues> rows = db.getAllData();
        assertEquals(5, rows.size());
        // Rows come back newest first, so the push is at index 0.
        assertEquals("news title", rows.get(0).getAsString("title"));
        assertEquals("https://www.welnoria.com/app/news-1.php", rows.get(0).getAsString("url"));

        Notification shown = notifications.getNotification(9); // 5 rows, past the summaries' ids 1 to 4
        assertEquals("gsmarena_news_channel", shown.getChannelId());
        // News notifications use their channel id as the group key too.
        assertEquals("gsmarena_news_channel", shown.getGroup());
        Intent tap = tapTarget(shown);
        assertEquals(GSMArenaNoAdActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("news title", tap.getStringExtra("title"));
        assertEquals("https://www.welnoria.com/app/news-1.php", tap.getStringExtra("url"));

        Notification summary = notifications.getNotification(1);
        // The summary sits at id 1 and opens the list rather than the article.
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(NotificationActivity.class.getName(), tapTarget(summary).getComponent().getClassName());
    }

    @Test
    public void firstPushKeepsItsNotificationBesideTheSummary() {
        push("news", "", null);

        assertEquals(1, db.getAllData().size());
        // Even a lone push gets a summary, so two notifications exist.
        assertEquals(2, notifications.size());
        assertEquals("news title", notifications.getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notifications.getNotification(1).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void unknownTopicWithoutUrlGoesToAnnouncementsUngroupedAndOpensTheList() {
        storeRows(9);
        push("deals", "", null);

        // With 9 filler rows the push is row 10, so its id is 10 + 4 = 14, just as one row gave 5
        // and five rows gave 9.
        Notification shown = notifications.getNotification(14);
        assertEquals("gsmarena_announcements_channel", shown.getChannelId());
        // An unknown topic falls back to the announcements channel with no group and no summary,
        // and with an empty url its tap opens the list.
        assertNull(shown.getGroup());
        assertEquals(1, notifications.size());
        assertEquals(NotificationActivity.class.getName(), tapTarget(shown).getComponent().getClassName());
    }

    @Test
    public void switchedOffPushIsDroppedBeforeStorage() {
        // Turning perf_notification off drops a push before it is stored or shown.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("perf_notification", false).commit();
        push("news", "", null);

        assertEquals(0, db.getAllData().size());
        assertEquals(0, notifications.size());
    }

    @Test
    public void yourNewsShowsOnlyPushesWithAMatchingTag() {
        push("news", "", "apple"); // preference off: shown
        assertEquals(1, db.getAllData().size());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("perf_notification_news_yours", true).commit();
        push("news", "", "apple"); // no stored tags: dropped
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("YourNewsTags", "[\"samsung\",\"apple\"]").commit();
        push("news", "", "nokia#sony"); // no match: dropped
        assertEquals(1, db.getAllData().size());

        // Tags are joined by '#'. sony#apple is kept because apple is among the stored
        // YourNewsTags, which makes three rows after the two drops.
        push("news", "", "sony#apple");
        push("news", "", null); // no tags: shown
        assertEquals(3, db.getAllData().size());
    }

    @Test
    public void notificationListShowsRowsNewestFirstAndOpensTheirPages() {
        // Inserted oldest first; the list shows them reversed, each as title and message joined by
        // a newline.
        db.insertData("news", "First", "one", "", "");
        db.insertData("news", "Second", "two", "https://www.welnoria.com/app/two.php", "");

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Second\ntwo", list.getAdapter().getItem(0));
        assertEquals("First\none", list.getAdapter().getItem(1));

        // Position 1 is First, whose url is empty, so tapping it starts nothing; Second opens its
        // url in GSMArenaNoAdActivity.
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSMArenaNoAdActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.welnoria.com/app/two.php", opened.getStringExtra("url"));
    }
}
