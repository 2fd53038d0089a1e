/*
 * Runs the script-facing calls in sequence on one launched activity and prints each result instead
 * of asserting it: the alarm count, free bytes, sign-in state and the started achievements intent.
 */
package com.talterel.frontier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The start: Android launches the activity, then the game's scripts call it as they would from Unity. */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
    @Test
    public void run() {
        // Robolectric's device has no disks: give its data partition some figures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 800, 600);
        TalterelMainActivity activity = Robolectric.setupActivity(TalterelMainActivity.class);

        activity.ScheduleLocalNotification("Your crops are ready", 3600);
        System.out.println("alarms: " + shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
        activity.ClearAllLocalNotifications();
        // WRITE_EXTERNAL_STORAGE is not granted here, so this prints the data partition's 600
        // available blocks times ShadowStatFs.BLOCK_SIZE.
        System.out.println("GetTotalBytesAvailable: " + activity.GetTotalBytesAvailable());
        System.out.println("GetExternalBytesAvailable: " + activity.GetExternalBytesAvailable());

        activity.AuthenticateGCUser();
        System.out.println("IsUserGCConnected: " + activity.IsUserGCConnected());
        activity.UnlockAchievement("first_harvest");
        activity.ShowAchievements();
        // The recorded start exists only because AuthenticateGCUser connected first; unconnected,
        // ShowAchievements starts nothing and reading .intent would throw a NullPointerException.
        System.out.println("started: " + shadowOf(activity).getNextStartedActivityForResult().intent);
        activity.SignOutOfGameCenter();
        // Sign-out opts out, so this prints false; the explicit login below connects anyway and
        // prints true.
        System.out.println("IsUserGCConnected: " + activity.IsUserGCConnected());
        activity.PresentGameCenterLogin();
        System.out.println("IsUserGCConnected: " + activity.IsUserGCConnected());
    }
}
