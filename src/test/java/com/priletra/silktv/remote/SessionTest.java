/*
 * Covers the session beyond the remote screen: the drawer, the connection notification,
 * RemoteService in the background, the box poll, reconnection, leaving with back, and analytics
 * events. Tests change the box through Phone.box (press, setMessage, setUser, dropConnections,
 * setLoggedOut) and let time pass with Phone.later, then wait for the app's reaction. Each way of
 * ending the session is checked by key 0 arriving at the box. background() stops the activity and
 * builds RemoteService from the intent the app started, because Robolectric records started
 * services without running them.
 */
package com.priletra.silktv.remote;

import static com.priletra.silktv.remote.Phone.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.RemoteService;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.Constants;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Analytics;

/** Jobs 16 to 22: the drawer, the notification, the background service, polling, recovery, exit, analytics. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void drawerShowsTheUserChangesPagesOpensScreensAndDisconnects() throws Exception {
        MainActivity main = Phone.pair();
        TextView name = (TextView) main.findViewById(R.id.userName);
        // The name arrives from the box after pairing, so it is polled rather than read once.
        Phone.waitFor("the user's name", () -> "Nino".equals(name.getText().toString()) && name.getVisibility() == View.VISIBLE);
        // The drawer entries select pager pages: 1 for channels, 2 for programmes and 0 for the
        // remote.
        main.findViewById(R.id.channels).performClick();
        assertEquals(1, main.getViewPager().getCurrentItem());
        main.findViewById(R.id.programs).performClick();
        assertEquals(2, main.getViewPager().getCurrentItem());
        main.findViewById(R.id.remote).performClick();
        assertEquals(0, main.getViewPager().getCurrentItem());
        // Settings and About are separate activities, checked by the class name in the started
        // intent.
        main.findViewById(R.id.settings).performClick();
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.about).performClick();
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // clearSTBKey sends key 0, forgets the stored key, disconnects and brings the PIN popup
        // back.
        main.findViewById(R.id.clearSTBKey).performClick();
        Phone.waitForBox("key 0");
        Phone.waitFor("the PIN popup", () -> Phone.popup() != null
                && Phone.popup().findViewById(R.id.popupPin).getVisibility() == View.VISIBLE);
        assertNull(CurrentState.getStringFromPref("stbcode", null));
        assertFalse(CurrentState.isConnected());
    }

    @Test
    public void dismissingTheNotificationDisconnectsAndClosesTheScreens() throws Exception {
        MainActivity main = Phone.pair();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the notification's delete intent, as a swipe away would, must finish the activity
        // and send key 0.
        shadowOf(notifications).getAllNotifications().get(0).deleteIntent.send();
        Phone.waitFor("the app to close", main::isFinishing);
        Phone.waitForBox("key 0");
        assertFalse(CurrentState.isConnected());
    }

    @Test
    public void inTheBackgroundTheServiceKeepsOrEndsTheSessionAndRemovingTheTaskSendsKey0() throws Exception {
        Phone.pair();
        // Going to the background starts the service. Coming back stops it, leaves no socket
        // callback pending and keeps the connection.
        ServiceController<RemoteService> service = background();
        Phone.screen.restart().resume();
        assertTrue(shadowOf(app).getNextStoppedService() != null);
        assertFalse(RemoteService.socketHandler.hasCallbacks(RemoteService.socketRunnable));
        assertTrue(CurrentState.isConnected());

        background();
        // After the task is removed, exactly one more key 0 must reach the box and the service's
        // socket must close.
        int keys0 = Phone.count("key 0");
        service.get().onTaskRemoved(new Intent());
        // Sent off the main thread (Android refuses network calls there), so the main looper stays idle here.
        for (long end = System.currentTimeMillis() + 20000; Phone.count("key 0") != keys0 + 1 || !RemoteService.socket.isClosed(); ) {
            // Polls the wall clock for up to 20 seconds, 20 milliseconds at a time.
            assertTrue("waited for key 0 from the removed task", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void theServiceEndsTheSessionOnceTheMinuteHasMovedOn() throws Exception {
        MainActivity main = Phone.pair();
        background();
        // Waits up to 70 seconds for the clock's minute to change. The backgrounded session must
        // then end with the activity finishing and key 0 sent.
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        Phone.waitFor("the next minute", () -> Calendar.getInstance().get(Calendar.MINUTE) != minute, 70);
        Phone.waitFor("the session to end", main::isFinishing);
        Phone.waitForBox("key 0");
    }

    @Test
    public void thePollTakesTheBoxStateAndItsMessages() throws Exception {
        MainActivity main = Phone.pair();
        TextView mute = (TextView) main.findViewById(R.id.mute);
        String label = mute.getText().toString();
        // Presses change the box's state between polls. Ten seconds later the app must show the
        // box's channel, a changed mute label and an open text field.
        box.press(63750);
        box.press(45645);
        box.press(58905);
        Phone.later(10);
        Phone.waitFor("the box's channel, mute and text field", () -> CurrentState.getChannel().getId() == box.channel()
                && !label.equals(mute.getText().toString()) && main.getTextToSend().getVisibility() == View.VISIBLE);
        box.press(42840);

        ListView list = Channels.getInstance().getListView();
        // Messages are fields joined by |. hide=0 shows six channels with a reload and lang=1 sets
        // STBLang, hide=1 goes back to four, and upchan=1 only reloads the list.
        int loaded = Phone.count("list chan");
        message("hide=0|lang=1", () -> list.getCount() == 6 && Statics.STBLang == 1 && Phone.count("list chan") > loaded);
        message("hide=1", () -> list.getCount() == 4);
        int loads = Phone.count("list chan");
        message("upchan=1", () -> Phone.count("list chan") > loads);
        box.setMessage("");

        // A new user id at the box must bring its name and a channel reload. The first user is set
        // back afterwards.
        box.setUser(8, "Levan");
        int before = Phone.count("list chan");
        Phone.later(10);
        TextView name = (TextView) main.findViewById(R.id.userName);
        Phone.waitFor("the new user and their channels", () -> "Levan".equals(name.getText().toString())
                && Phone.count("list chan") > before);
        box.setUser(7, "Nino");
    }

    @Test
    public void aDroppedConnectionComesBackAndALoggedOutBoxIsTriedAgain() throws Exception {
        Phone.pair();
        String key = CurrentState.getStringFromPref("stbcode", null);
        box.dropConnections();
        Phone.later(10);
        // After a drop, the app reconnects with the stored key, sending exactly one connect.
        Phone.waitFor("the reconnection", () -> Phone.count("connect " + key) == 1 && CurrentState.isConnected());

        // A logged-out box brings up the stbLogin popup. Once the box is logged in again, the next
        // try connects and the popup goes away.
        box.setLoggedOut(true);
        box.dropConnections();
        Phone.later(10);
        String stbLogin = app.getString(R.string.stbLogin);
        Phone.waitFor("stbLogin", () -> stbLogin.equals(Phone.popupMessage()));
        box.setLoggedOut(false);
        Phone.later(10);
        Phone.waitFor("the next try", () -> CurrentState.isConnected() && Phone.popup() == null);
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        MainActivity main = Phone.pair();
        // The first back press leaves the activity running. The second sends key 0 and finishes
        // it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        Phone.waitForBox("key 0");
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyMinuteASessionEventReachesTheAnalytics() throws Exception {
        Phone.pair();
        int events = Analytics.events.size();
        // The newest event is the session update tagged with the analytics id, and sixty seconds
        // later exactly one more event arrives.
        assertEquals(Constants.G_ANALYTICS_ID + " Session update", Analytics.events.get(events - 1));
        Phone.later(60);
        assertEquals(events + 1, Analytics.events.size());
    }

    /**
     * The app goes to the background: it starts RemoteService, and the host runs it. Half a second
     * passes first, as it would for a user, so the service's checks don't fall on the poll's ticks.
     */
    private ServiceController<RemoteService> background() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Phone.screen.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemoteService.class.getName(), started.getComponent().getClassName());
        // startCommand gets no flags and start id 1.
        return Robolectric.buildService(RemoteService.class, started).create().startCommand(0, 1);
    }

    /**
     * Sets a box message, lets ten seconds pass so a poll can fetch it, and then waits for its
     * effect.
     */
    private static void message(String message, java.util.concurrent.Callable<Boolean> shown) throws Exception {
        box.setMessage(message);
        Phone.later(10);
        Phone.waitFor(message, shown);
    }
}
