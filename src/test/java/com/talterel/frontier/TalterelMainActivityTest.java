/*
 * Checks the activity's launch order, local notifications, free-space queries and push-message
 * hand-off under Robolectric. The tests expect ScheduleLocalNotification to set exact RTC_WAKEUP
 * alarms whose broadcasts target NotificationReceiver and carry the message and a running
 * messageId. Firing an alarm and idling the main looper lets the receiver post a notification
 * under that id. The id counter outlives a single activity instance and restarts from 1 after
 * ClearAllLocalNotifications.
 */
package com.talterel.frontier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalterelMainActivityTest {
    /**
     * setupActivity creates, starts and resumes the activity, so onCreate and its logging have
     * already run when a test starts.
     */
    private final TalterelMainActivity activity = Robolectric.setupActivity(TalterelMainActivity.class);
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

    @Test
    public void launchRestoresSavesThenMakesChannelAndPlayGamesClient() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        int restored = -1, created = -1;
        // Both indexes start at -1, so a missing entry fails the check below; "DoSmth" comes from
        // SavesRestoringPortable.DoSmth, and it must be logged before "onCreate".
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).msg.equals("DoSmth")) restored = i;
            if (logs.get(i).msg.equals("onCreate")) created = i;
        }
        assertTrue(restored >= 0 && restored < created);
        // The channel must exist right after launch, before anything is scheduled.
        assertEquals("Idle Frontier", notifications.getNotificationChannel("idle_frontier").getName());
        activity.PresentGameCenterLogin();
        assertTrue(activity.IsUserGCConnected());
    }

    @Test
    public void schedulesExactWakeupAlarmsWithMessageAndIds() {
        long before = System.currentTimeMillis();
        // Delays are in seconds, so 3000000 s must become 3000000000 ms, which is past the int
        // maximum of 2147483647; the conversion must not overflow.
        activity.ScheduleLocalNotification("first", 60);
        activity.ScheduleLocalNotification("second", 3000000);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        String[] messages = {"first", "second"};
        long[] delays = {60000L, 3000000000L};
        for (int i = 0; i < 2; i++) {
            ScheduledAlarm alarm = scheduled.get(i);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
            // Trigger time must fall at least delay and under delay plus 1000 ms after the test
            // began: for the first alarm, between 60000 and 61000 ms.
            assertTrue(alarm.triggerAtTime - before - delays[i] < 1000);
            assertTrue(alarm.triggerAtTime - before >= delays[i]);
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(NotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
            assertEquals(messages[i], broadcast.getStringExtra("message"));
            // Ids start at 1 and rise by one per scheduled alarm.
            assertEquals(i + 1, broadcast.getIntExtra("messageId", 0));
        }
    }

    @Test
    public void recreatedActivityGoesOnFromTheLastIdAndKeepsEarlierAlarms() {
        activity.ScheduleLocalNotification("first", 60);
        // A second activity instance goes on with id 2, and the first activity's alarm stays
        // scheduled alongside it.
        Robolectric.setupActivity(TalterelMainActivity.class).ScheduleLocalNotification("second", 60);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals("first", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("message"));
        assertEquals(2, shadowOf(scheduled.get(1).operation).getSavedIntent().getIntExtra("messageId", 0));
    }

    @Test
    public void firedAlarmShowsNotification() {
        activity.ScheduleLocalNotification("Your crops are ready", 60);
        // fireAlarm sends the alarm's broadcast; idling the main looper delivers it to
        // NotificationReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(activity.getMainLooper()).idle();
        // Id 1 is the messageId of the only scheduled alarm.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Frontier", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("idle_frontier", shown.getChannelId());
        assertEquals(activity.getResources().getIdentifier("notif_icon", "drawable", activity.getPackageName()),
                shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(TalterelMainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The receiver must have released its wake lock by the time it is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void broadcastWithoutMessageShowsNothing() {
        // An intent with messageId 3 but no "message" extra posts nothing and still releases the
        // wake lock.
        new NotificationReceiver().onReceive(activity, new Intent().putExtra("messageId", 3));
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void clearCancelsAlarmsAndNotificationsAndRestartsIds() {
        activity.ScheduleLocalNotification("a", 60);
        activity.ScheduleLocalNotification("b", 60);
        // Firing one alarm leaves a shown notification, so clearing must remove notifications as
        // well as alarms.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        activity.ClearAllLocalNotifications();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // After clearing, numbering starts again at 1.
        activity.ScheduleLocalNotification("c", 60);
        assertEquals(1, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("messageId", 0));
    }

    @Test
    public void freeBytesFromDataUnlessExternalWriteIsGranted() {
        // The data partition reports 40 available blocks and external storage 7, so each result
        // shows which path was measured: blocks times BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 7);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, activity.GetTotalBytesAvailable());
        assertEquals(7L * ShadowStatFs.BLOCK_SIZE, activity.GetExternalBytesAvailable());
        // Once WRITE_EXTERNAL_STORAGE is granted, the total switches from the data partition to
        // external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(7L * ShadowStatFs.BLOCK_SIZE, activity.GetTotalBytesAvailable());
    }

    @Test
    public void pushMessageIsHandedToForwardingService() {
        // The "google.message_id" extra marks the intent as a push message, and "body" checks that
        // other extras are carried over.
        Intent push = new Intent().putExtra("google.message_id", "m1").putExtra("body", "hi");
        activity.onNewIntent(push);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", started.getAction());
        assertEquals("hi", started.getStringExtra("body"));
        // The new intent also becomes the activity's current intent.
        assertSame(push, activity.getIntent());
        // An intent without "google.message_id" starts no service.
        activity.onNewIntent(new Intent());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
