/*
 * Drives GCM traffic into the app the way the device would and follows it to the screen. deliver
 * builds the broadcast, runs GcmBroadcastReceiver and then the GcmIntentService it started;
 * notification reads what was posted; tap replays that notification's intent into the MainActivity
 * that setUp built and idled. The tests chain these steps, so each tap acts on whatever
 * notification the last deliver left. Pushes carry a numeric type, a text and an optional objectId
 * and missionId, and the screen each opens is checked by fragment class.
 */
package ru.brilalin.audit.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager;
import ru.brilalin.audit.fragments.chat.UserChatFragment;
import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;
import ru.brilalin.audit.presentation.wallet.WalletFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GCM hands the registration id and pushes to GcmBroadcastReceiver, which passes them to
 * GcmIntentService; the id reaches the server, a push becomes a notification, and a tap on it makes
 * MainActivity open the screen of its type.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ReplacementServer.idleUntil(() -> false);
    }

    /** Delivers a GCM broadcast as the device would and waits for the service to have handled it. */
    private void deliver(String... extras) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs: deliver("type", "6", "text", ...) puts type=6 and the
        // text, so the argument count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        new GcmBroadcastReceiver().onReceive(app, gcm);
        // onReceive is called directly, so the service it starts is only recorded by the shadow;
        // this takes that intent and checks its target.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The notification is snapshotted because a new object under id 1 is the sign the service
        // is done; when none is posted, as for a registration id, the condition never becomes true
        // and only idleUntil's own limit ends the wait.
        Notification before = notification();
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        ReplacementServer.idleUntil(() -> notification() != before);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push is read under id 1, and null means nothing is shown; the stacking test shows
        // later pushes update this same entry.
        return shadowOf(manager).getNotification(1);
    }

    /** The user taps the notification: MainActivity (singleTask) gets its intent. */
    private Fragment tap() throws InterruptedException {
        Fragment before = main.get().getCurrentContentFragment();
        // newIntent hands the PendingIntent's saved intent to the running activity, as singleTask
        // would; the wait ends only when the content fragment changes.
        main.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
        ReplacementServer.idleUntil(() -> main.get().getCurrentContentFragment() != before);
        return main.get().getCurrentContentFragment();
    }

    @Test
    public void registrationReachesServerAndReportPushOpensTheReport() throws Exception {
        deliver("registration_id", "device-42");
        // The id reaches the server asynchronously, so the test waits for the user's JSON to
        // contain it.
        ReplacementServer.idleUntil(() -> String.valueOf(server.get().user("+79990001122")).contains("device-42"));
        assertTrue(String.valueOf(server.get().user("+79990001122")).contains("device-42"));
        assertNull(notification());

        // Marking m6 pending first lets the assert below show that a type 6 push with missionId m6
        // clears the flag.
        ReportsSyncManager.addPendingMissionReport("m6");
        deliver("type", "6", "text", "Отчёт по заданию создан", "objectId", "rep1", "missionId", "m6");
        assertFalse(ReportsSyncManager.isMissionReportSendPending("m6"));
        assertEquals("Отчёт по заданию создан", shadowOf(notification()).getContentText());

        Fragment shown = tap();
        assertTrue(String.valueOf(shown), shown instanceof CompletedMissionFragment);
        // The opened report is identified by objectId rep1, not by missionId m6.
        assertEquals("rep1", ((CompletedMissionFragment) shown).getMissionId());
        assertNull(notification()); // the tap clears it
    }

    @Test
    public void eachPushTypeOpensItsScreenAndSeveralStack() throws Exception {
        // Each row is push type, objectId (null sends none) and the fragment class the tap must
        // show; every push is tapped, which clears it, before the next is sent.
        Object[][] routes = {
                {"1", "rep2", CompletedMissionFragment.class},
                {"3", "m1", MissionFragment.class},
                {"5", "chat", UserChatFragment.class},
                {"7", "m9", MissionFragment.class},
                {"8", null, MissionListFragment.class},
                {"10", null, WalletFragment.class},
        };
        for (Object[] route : routes) {
            if (route[1] == null) {
                deliver("type", (String) route[0], "text", "Пуш " + route[0]);
            } else {
                deliver("type", (String) route[0], "text", "Пуш " + route[0], "objectId", (String) route[1]);
            }
            Fragment shown = tap();
            assertTrue(route[0] + ": " + shown, ((Class<?>) route[2]).isInstance(shown));
        }
        // Only the type 7 row names m9, so that push is what set this flag.
        assertTrue(ReportsSyncManager.isMissionReportSendPending("m9")); // push 7 asks to send m9's report again

        // two pushes stack into one notification
        deliver("type", "9", "text", "Начисление");
        deliver("type", "1", "text", "Отчёт проверен", "objectId", "rep3");
        Notification stacked = notification();
        assertEquals(2, stacked.number);
        assertEquals("Отчёт проверен", shadowOf(stacked).getContentText());
    }

    /** A mission push answered after MainActivity saved its state does not crash; the screen shows on resume. */
    @Test
    public void missionPushAnsweredWhileStoppedOpensOnResume() throws Exception {
        // Types 3 and 7 are the mission pushes from the table above; each gets its own stop and
        // resume cycle.
        for (String[] push : new String[][]{{"3", "m1"}, {"7", "m9"}}) {
            deliver("type", push[0], "text", "Пуш " + push[0], "objectId", push[1]);
            Fragment before = main.get().getCurrentContentFragment();
            // The intent is handed over and the activity then pauses, saves its state and stops
            // before any server reply, so the answer arrives after onSaveInstanceState, when
            // fragment transactions can no longer be committed normally.
            main.newIntent(shadowOf(notification().contentIntent).getSavedIntent())
                    .pause().saveInstanceState(new Bundle()).stop();
            ReplacementServer.idleUntil(() -> false); // the server answers while stopped
            // While stopped the content must stay the same fragment; the mission screen is only
            // expected after restart and resume.
            assertSame(push[0], before, main.get().getCurrentContentFragment());
            main.restart().resume();
            ReplacementServer.idleUntil(() -> main.get().getCurrentContentFragment() != before);
            Fragment shown = main.get().getCurrentContentFragment();
            assertTrue(push[0] + ": " + shown, shown != before && shown instanceof MissionFragment);
        }
    }
}
