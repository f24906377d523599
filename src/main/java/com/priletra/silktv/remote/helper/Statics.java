/*
 * Process-wide shared state and helpers for the remote app: flags and strings that screens read
 * and write, system services looked up once, the periodic current-info refresh, the connection
 * notification, and vibration and sound feedback. The static initializer pulls services from the
 * running MainActivity, so this class must first be touched only after that instance exists.
 * postInfo and removePostInfo share one pending Constants.infoRunnable on Constants.infoHandler.
 * notifyConnection and cancelNotification pair up through the same notification id.
 */
package com.priletra.silktv.remote.helper;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.Search;
import com.priletra.silktv.remote.util.Constants;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public abstract class Statics {

    private static Vibrator vibrator;
    public static boolean isVibrateSupported;
    private static NotificationManager notificationManager;
    public static InputMethodManager inputMethodManager;
    /**
     * Wrapped with Collections.synchronizedList so single add and remove calls from different
     * threads are serialized; iterating over it still needs a synchronized block on the list
     * itself.
     */
    public static List<AsyncTask> tasks = Collections.synchronizedList(new ArrayList<AsyncTask>());
    public static String textFieldId;
    public static boolean sharing;
    public static Dialog globalPopup;
    public static boolean vibrateOnClick;
    public static boolean channelsChanged;
    public static boolean isVibChanged;
    public static boolean isKeepScreenOnChanged;
    public static boolean isLangChanged;
    public static JSONArray servers;
    public static String SEARCH_COVER_URL, PIX_URL;
    public static String SEARCH_URL = "search.dyn.js?q=";
    public static Toast backToast;
    public static int keyToSend = -1;
    public static boolean watchingVOD;
    public static boolean revertWatchingVOD;
    public static boolean openingAbout;
    public static long vodTime;
    public static boolean goToTime;
    public static String pinToSend = "";
    public static String receivedText;
    public static String searchText = "";
    public static boolean loadingMore;
    public static boolean isKeyboardClosedByUser;
    public static String textToSend = "";
    public static boolean isButtonKeyboardEnabled = false;
    public static boolean playingLive = false;
    public static boolean switchedEPG;
    public static int STBLang = 0;
    public static boolean isServiceDisable;
    public static boolean closingTextInput;
    public static String connectinKey;
    public static boolean firstConnection = true;
    public static List<Integer> shareIds = null;
    public static boolean recoveryReconnect;
    public static String SEARCH_ID_URL = "set-channels.dyn.js?channels=";

    /**
     * Sends a LOAD_CURRENT_INFO ping at once only when asked and the network is up, then always
     * reschedules infoRunnable for KEY_INTERVAL later.
     */
    public static void postInfo(boolean instantSend) {
        if (instantSend && Util.isNetworkConnected())
            ServerTask.ping(ServerSignal.LOAD_CURRENT_INFO, 0);

        // Removing first keeps at most one pending run, so calls in quick succession push the
        // refresh back rather than stacking; after calls at t and t+x only the run due at
        // t+x+KEY_INTERVAL remains.
        Constants.infoHandler.removeCallbacks(Constants.infoRunnable);
        Constants.infoHandler.postDelayed(Constants.infoRunnable, Constants.KEY_INTERVAL);
    }

    /**
     * Drops the pending info refresh without sending anything.
     */
    public static void removePostInfo() {

        Constants.infoHandler.removeCallbacks(Constants.infoRunnable);
    }

    public static void cancelNotification() {
        // NOTIFICATION_EXIT is the id notifyConnection posts under, so this removes the connection
        // notification.
        if (notificationManager != null)
            notificationManager.cancel(Constants.NOTIFICATION_EXIT);
        // Besides the notification, this closes the Search screen if one is open and clears the
        // shared popup.
        Search search = Search.getInstance();
        if (search != null) {
            search.finish();
        }
        Util.clearDialog(Statics.globalPopup);
    }

    static {
        // Runs once, on first use of Statics; a null MainActivity instance here would throw at the
        // getSystemService call.
        MainActivity mainActivity = MainActivity.getInstance();
        vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        isVibrateSupported = vibrator.hasVibrator();
        notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void notifyConnection() {
        MainActivity mainActivity;
        // With no MainActivity instance nothing is posted.
        if ((mainActivity = MainActivity.getInstance()) != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    mainActivity).setSmallIcon(R.drawable.remote_notify)
                    .setContentTitle("Silk TV Remote");
            String connectionStr = Util.getStrFromResById(mainActivity, R.string.activeConnection);
            builder = builder.setContentText(connectionStr);
            Intent resultIntent = new Intent(
                    mainActivity, MainActivity.class);
            // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and replaces its
            // extras; tapping the notification opens MainActivity.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    mainActivity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            Intent intent = new Intent(
                    NotificationDismiss.DISMISS);
            // Broadcasts the NotificationDismiss.DISMISS action when the user removes the
            // notification.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                    mainActivity, 0, intent, 0);
            builder.setDeleteIntent(deletePendingIntent);
            Notification note = builder.build();

            // Reusing that id replaces an earlier connection notification instead of adding a second
            // one.
            notificationManager.notify(Constants.NOTIFICATION_EXIT, note);
        }
    }

    public static void vibrateOnCommand() {
        // Gated by the vibrateOnClick setting; a single 30 ms pulse for one command.
        if (vibrateOnClick && vibrator != null) {
            vibrator.vibrate(30);
        }
    }

    /**
     * Shorter 10 ms pulse, used for repeated key presses, same gate.
     */
    public static void vibrateOnRepeat() {
        if (vibrateOnClick && vibrator != null) {
            vibrator.vibrate(10);
        }
    }

    public static void vibrateOnConfirmation() {
        // Not gated by vibrateOnClick, so it fires whenever a vibrator exists.
        if (vibrator != null) {
            // Pattern is off/on pairs in ms: start now, buzz 100, pause 100, buzz 30; -1 plays it
            // once without repeating.
            long pattern[] = {0, 100, 100, 30};
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Plays the device's default notification sound; any failure is printed and ignored so the
     * caller carries on.
     */
    public static void soundOnConfirmation(Context context) {
        try {
            final Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
