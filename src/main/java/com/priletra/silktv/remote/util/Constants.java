/*
 * Holds shared settings: timeouts, intervals, the config address, retry counts and the key sent
 * when no registration code exists. It also holds main-thread Handlers and the Runnables they
 * repeat. Each no-argument Handler binds to the looper of the thread that first initializes this
 * interface, so that must happen on a thread with a looper.
 */
package com.priletra.silktv.remote.util;

import android.os.Handler;
import android.view.View;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.fragments.Keyboard;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Statics;

public interface Constants {
    /**
     * Milliseconds, used as the socket connect timeout.
     */
    int CONNECTION_TIMEOUT = 10 * 1000;
    boolean noLog = false;

    String EMPTY_STRING = "";

    String CONFIG_URL = "http://remote.tvservice.example/config/app.cfg";
    String SHARE_LINK = "http://www.tvservice.example/public/?pos=";

    int CHAN_SWITCH_INTERVAL = 3000;

    String G_ANALYTICS_ID = "UA-00000000-0";
    int G_ANALYTICS_INTERVAL = 60000; //60000 millis -> 1 min

    Handler infoHandler = new Handler(), keyHandler = new Handler(),
            gAnalyticsHandler = new Handler();
    // 10 seconds
    int REGULAR_INTERVAL = 10000;
    int KEY_INTERVAL = 2 * 1000;

    int TEXT_SEND_INTERVAL = 500;
    Handler sendTextHandler = new Handler();
    String SilkHotLine = "+10000000000";
    int NOTIFICATION_EXIT = 1;
    /**
     * TRY_COUNTER is the number of rounds in both connectToServer variants.
     */
    int TRY_COUNTER = 2, TRY_COUNTER_KEY = 2;
    /**
     * Reloads the current info every REGULAR_INTERVAL while connected; once disconnected it stops
     * rescheduling itself, so it must be posted again after reconnecting.
     */
    Runnable infoRunnable = new Runnable() {
        @Override
        public void run() {
            if (CurrentState.isConnected()) {
                if (Util.isNetworkConnected()) {
                    ServerTask.ping(ServerSignal.LOAD_CURRENT_INFO, 0);
                }
                infoHandler.postDelayed(infoRunnable, REGULAR_INTERVAL);
            }
        }
    };

    /**
     * Reschedules itself every minute whether or not it sent anything, so it keeps running once
     * posted.
     */
    Runnable gAnalyticsRunnable = new Runnable() {

        public void run() {

            if(Util.isNetworkConnected()) {
                MainActivity.sendAnalyticsData("Session update");
            }
            gAnalyticsHandler.postDelayed(gAnalyticsRunnable, G_ANALYTICS_INTERVAL);
        }

    };

    /**
     * Resends the held key every KEY_SEND_INTERVAL. Removing pending callbacks first keeps a
     * single copy queued, and losing the network stops the repetition.
     */
    Runnable keyRunnable = new Runnable() {

        @Override
        public void run() {

            if(Util.isNetworkConnected()) {
                Keyboard.sendKeyHex(Statics.keyToSend);
                Statics.vibrateOnRepeat();
                keyHandler.removeCallbacks(keyRunnable);
                keyHandler.postDelayed(keyRunnable, KEY_SEND_INTERVAL);
            }
        }
    };

    int KEY_SEND_INTERVAL = 150;
    /**
     * Sent in place of any registration code whose length is not 32.
     */
    String EMPTY_KEY = "00000000000000000000000000000000";

    Runnable sendTextRunnable = new Runnable() {

        @Override
        public void run() {
            if(Util.isNetworkConnected())
                ServerTask.ping(ServerSignal.SEND_TEXT);
        }
    };

    Handler onBackPressedHandler = new Handler();

    /**
     * Clears the text-input closing flag and shows the page indicator again, if the activity and
     * the view still exist.
     */
    Runnable onBackPressedRunnable = new Runnable() {

        @Override
        public void run() {
            Statics.closingTextInput = false;
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                View checkIndicator = mainActivity.getPageIndicator();
                if (checkIndicator != null) {
                    checkIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
