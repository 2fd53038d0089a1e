/*
 * Checks Play Games sign-in under Robolectric: each test drives one resumed activity through
 * lifecycle steps, its Unity-facing methods and its connection callbacks. It then reads the
 * outcome from IsUserGCConnected, the opt-out flag in the activity's private preferences, "Games"
 * log lines, toasts and the starts the shadow activity records. The GoogleApiClient used here
 * connects at once and calls onConnected, so no test has to wait for a connection.
 */
package com.talterel.frontier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already
     * created, started and resumed by setup().
     */
    private final ActivityController<TalterelMainActivity> controller =
            Robolectric.buildActivity(TalterelMainActivity.class).setup();
    private final TalterelMainActivity activity = controller.get();

    /**
     * A flag that was never written reads as false, which means not opted out.
     */
    private boolean optedOut() {
        return activity.getPreferences(0).getBoolean(TalterelMainActivity.OPT_OUT_AUTO_LOGIN, false);
    }

    /**
     * Games.signOut and Games.Achievements.unlock log "signOut" and "unlock <id>" under this tag,
     * so a match proves the call reached them.
     */
    private boolean gamesLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games"))
            if (item.msg.equals(message)) return true;
        return false;
    }

    @Test
    public void signInConnectsAndReconnectsOnStartOnlyAfterSuccess() {
        // A restart before any sign-in must stay disconnected, since reconnecting on start is
        // expected only after an earlier success; a later suspension with cause 1 does not undo
        // that success.
        controller.pause().stop().restart().resume();
        assertFalse(activity.IsUserGCConnected());
        activity.AuthenticateGCUser();
        assertTrue(activity.IsUserGCConnected());
        controller.pause().stop();
        assertFalse(activity.IsUserGCConnected());
        controller.restart().resume();
        assertTrue(activity.IsUserGCConnected());
        activity.onConnectionSuspended(1);
        controller.pause().stop().restart().resume();
        assertTrue(activity.IsUserGCConnected());
    }

    @Test
    public void optOutBlocksAutomaticSignInButNotTheLoginScreen() {
        // commit() writes at once, so the opt-out is in place before the sign-in call below.
        activity.getPreferences(0).edit().putBoolean(TalterelMainActivity.OPT_OUT_AUTO_LOGIN, true).commit();
        activity.AuthenticateGCUser();
        assertFalse(activity.IsUserGCConnected());
        activity.PresentGameCenterLogin();
        assertTrue(activity.IsUserGCConnected());
        // The login screen connects despite the opt-out but does not lift it, so the next start
        // stays disconnected.
        controller.pause().stop().restart().resume();
        assertFalse(activity.IsUserGCConnected());
    }

    @Test
    public void failureStartsResolutionOrShowsToast() {
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), 0);
        // Error code 4 with a resolution starts it through startIntentSenderForResult with request
        // code 2000. Without a resolution, SERVICE_MISSING (1) asks for an update and code 4 gets
        // the generic message.
        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        assertEquals(2000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        assertEquals("Please update Google Play to login.", ShadowToast.getTextOfLatestToast());
        activity.onConnectionFailed(new ConnectionResult(4, null));
        assertEquals("There was a problem logging into Google Play Services.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resolutionResultSetsOrClearsOptOut() {
        // 2000 is the resolution's request code: cancelling sets the opt-out, while RESULT_OK
        // clears it and connects.
        activity.onActivityResult(2000, Activity.RESULT_CANCELED, null);
        assertTrue(optedOut());
        assertFalse(activity.IsUserGCConnected());
        activity.onActivityResult(2000, Activity.RESULT_OK, null);
        assertFalse(optedOut());
        assertTrue(activity.IsUserGCConnected());
    }

    @Test
    public void signOutDisconnectsAndOptsOut() {
        activity.AuthenticateGCUser();
        activity.SignOutOfGameCenter();
        assertTrue(gamesLogged("signOut"));
        assertFalse(activity.IsUserGCConnected());
        assertTrue(optedOut());
        // The opt-out left by sign-out turns the automatic sign-in into a no-op.
        activity.AuthenticateGCUser();
        assertFalse(activity.IsUserGCConnected());
    }

    @Test
    public void achievementsReachPlayGamesOnlyWhenConnected() {
        // Before sign-in neither call reaches Play Games, so there is no unlock log and no started
        // activity.
        activity.UnlockAchievement("first_farm");
        activity.ShowAchievements();
        assertFalse(gamesLogged("unlock first_farm"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.AuthenticateGCUser();
        activity.UnlockAchievement("first_farm");
        assertTrue(gamesLogged("unlock first_farm"));
        activity.ShowAchievements();
        // Reading the start consumes the recorded start; its action comes from
        // Games.Achievements.getAchievementsIntent.
        IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TalterelMainActivity.REQUEST_ACHIEVEMENTS, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
    }
}
