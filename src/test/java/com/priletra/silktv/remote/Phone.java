package com.priletra.silktv.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.RemoteService;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ConnectionTask;
import com.priletra.silktv.remote.util.RecoveryReconnect;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.BoxStandIn;
import standin.Data;
import standin.WebStandIn;

/**
 * The phone and its user in the tests: the box and web stand-ins on loopback (once a JVM, the
 * config reached through the proxy setting), the app opened from its launcher intent, time that
 * passes with Robolectric's clock following the real one, taps, and a PIN typed into the popup.
 */
final class Phone {

    static final BoxStandIn box;
    static final WebStandIn web;
    /** The MainActivity that open() started last. */
    static ActivityController<MainActivity> screen;

    static {
        try {
            Data data = new Data("stubs/standin/data.txt");
            box = new BoxStandIn(data, 0, "2468");
            web = new WebStandIn(data, 0, box.port());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
    }

    private Phone() {
    }

    static MainActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return screen.get();
    }

    /** Opens the app with no key stored (see leave), pairs with the box's PIN and waits for the channels. */
    static MainActivity pair() throws Exception {
        MainActivity main = open();
        typePin(box.pin());
        waitFor("the channel list", () -> CurrentState.isConnected() && Channels.getInstance() != null
                && Channels.getInstance().getListView().getCount() > 0);
        settle();
        return main;
    }

    static void typePin(String pin) throws Exception {
        waitFor("the PIN popup", () -> popup() != null && popup().findViewById(R.id.popupPin).getVisibility() == View.VISIBLE);
        Dialog popup = popup();
        ((EditText) popup.findViewById(R.id.popupPin)).setText(pin);
        popup.findViewById(R.id.popupButton).performClick();
    }

    /** The connection popup when it shows. */
    static Dialog popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.popupMessage) != null ? dialog : null;
    }

    static String popupMessage() {
        return popup() == null ? null : ((TextView) popup().findViewById(R.id.popupMessage)).getText().toString();
    }

    /** Lets time pass until the app's requests have ended. */
    static void settle() throws Exception {
        waitFor("the app's requests to end", () -> new ArrayList<AsyncTask>(Statics.tasks).stream()
                .noneMatch(task -> task.getStatus() == AsyncTask.Status.RUNNING));
    }

    /** Lets time pass until done, at most 20 seconds. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        waitFor(what, done, 20);
    }

    static void waitFor(String what, Callable<Boolean> done, int seconds) throws Exception {
        long last = System.currentTimeMillis();
        for (long end = last + 1000 * seconds; !done.call(); ) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Lets the given seconds pass at once on Robolectric's clock. */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static int count(String request) {
        return (int) box.requests().stream().filter(request::equals).count();
    }

    static int position(ListView list, int channelId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ChannelUnit) list.getItemAtPosition(i)).getId() == channelId) {
                return i;
            }
        }
        throw new AssertionError("channel " + channelId + " not listed");
    }

    static void waitForBox(String request) throws Exception {
        waitFor("\"" + request + "\" at the box", () -> box.requests().contains(request));
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Ends the session as the app does, once the app's tasks are done (the poll is stopped first:
     * a request in flight would share the socket with the disconnect), and forgets the key.
     */
    static void leave() throws Exception {
        Statics.removePostInfo();
        RecoveryReconnect.clear();
        settle();
        if (RemoteService.socket != null) {
            ConnectionTask.disconnectSocket(true);
            waitFor("the socket to close", () -> RemoteService.socket == null);
        }
        CurrentState.removePref("stbcode");
    }
}
