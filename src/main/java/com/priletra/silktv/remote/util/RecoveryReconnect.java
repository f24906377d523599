/*
 * Runs one background reconnection attempt as an AsyncTask and turns its integer result into UI
 * actions on MainActivity and ConnectionTask. tryRecovery is the entry point. It cancels and
 * clears every task in Statics.tasks, sets Statics.recoveryReconnect, calls
 * ConnectionTask.afterDisconnect(false), then registers and executes a new instance.
 * doInBackground asks a fresh ConnectionTask to connect. onPostExecute and both onCancelled
 * variants reset Statics.recoveryReconnect. A result of 7 schedules a repeat through the shared
 * static handler and runnable, and the runnable first sets showProgress to false so the retried
 * attempt skips MainActivity.connecting().
 */
package com.priletra.silktv.remote.util;

import android.os.AsyncTask;
import android.os.Handler;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.fragments.Swipe;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Statics;

public class RecoveryReconnect extends AsyncTask<Integer, Void, Integer> {

  /**
   * Delay in milliseconds before the runnable retries after a result of 7, so 10000 gives 10
   * seconds.
   */
  public static final int backgroundRecoveryReconnecInterval = 10000;
  /**
   * Shared by all instances. The scheduled runnable clears it so a background retry shows no
   * connecting state, and onPostExecute sets it back to true for the next attempt.
   */
  private static boolean showProgress = true;
  /**
   * Created when the class loads. A no-argument Handler binds to the looper of the thread that
   * first loads the class, so that thread must have one.
   */
  public static final Handler recoveryReconnectHandler = new Handler();
  public static final Runnable recoveryReconnectRunnable = new Runnable() {

    @Override
    public void run() {
      showProgress = false;
      tryRecovery();
    }
  };

  /**
   * Assigned only in doInBackground and read afterwards by onPostExecute and by the catch in
   * tryRecovery. It stays null if doInBackground never ran.
   */
  private ConnectionTask connectionTask;

  public RecoveryReconnect() {

    super();
  }

  @Override
  protected void onPreExecute() {

    super.onPreExecute();
    if (showProgress)
      MainActivity.connecting();
  }

  @Override
  protected Integer doInBackground(final Integer... params) {

    // Any exception while creating or running the connection is reported as 5, and onPostExecute
    // treats 5 the same as 0.
    int resultForExecute = 0;
    try {
      connectionTask = new ConnectionTask();
      resultForExecute = connectionTask.connectToServer();
    } catch (final Exception ex) {
      resultForExecute = 5;
    }
    return resultForExecute;
  }

  @Override
  protected void onCancelled() {

    super.onCancelled();
    Statics.recoveryReconnect = false;
  }

  @Override
  protected void onCancelled(final Integer result) {

    super.onCancelled(result);
    Statics.recoveryReconnect = false;

  }

  @Override
  protected void onPostExecute(final Integer result) {

    super.onPostExecute(result);
    // The flag is cleared before the switch, so it is already false while each result handler
    // runs.
    Statics.recoveryReconnect = false;
    showProgress = true;

    switch (result) {
      case 3: {
        MainActivity.connected();
        MainActivity.animateKeyboard();
        // After a connection, current info is requested from the server and the analytics runnable
        // is posted before the state is marked connected and the profile is set.
        ServerTask.ping(ServerSignal.LOAD_CURRENT_INFO);
        Constants.gAnalyticsHandler.post(Constants.gAnalyticsRunnable);
        CurrentState.setConnected(true);
        Swipe.setUserProfile();
      }
        break;
      case 5:
      case 0: {
        final String str = Util.getStrFromResById(MainActivity.getInstance(), R.string.server_connection_problem);
        if (connectionTask != null)
          connectionTask.error(str, false);
      }
        break;
      case 1:
        MainActivity.requestPin();
        break;
      case 7: {
        final String str = Util.getStrFromResById(MainActivity.getInstance(), R.string.stbLogin);
        if (connectionTask != null) {
          connectionTask.error(str, false);
          if (recoveryReconnectHandler != null) {
            // hasMessages(0) checks whether a message with what value 0 is queued on the shared
            // handler. Only when none is queued is a new delayed retry posted, which later calls
            // tryRecovery with progress hidden.
            final boolean haveTry = recoveryReconnectHandler.hasMessages(0);
            if (!haveTry)
              recoveryReconnectHandler.postDelayed(recoveryReconnectRunnable, backgroundRecoveryReconnecInterval);
          }
        }
      }
        break;
    }
  }

  public static void tryRecovery() {

    // Removes any pending timed retry first, so a direct call and a scheduled one do not both
    // start an attempt.
    if (recoveryReconnectHandler != null)
      recoveryReconnectHandler.removeCallbacks(recoveryReconnectRunnable);
    RecoveryReconnect recoveryReconnect = null;
    try {
      // Every tracked task is cancelled with interruption and the list is emptied, which leaves
      // the new attempt as the only tracked task.
      for (final AsyncTask task : Statics.tasks) {
        if (task != null)
          task.cancel(true);
      }
      Statics.tasks.clear();
      Statics.recoveryReconnect = true;
      ConnectionTask.afterDisconnect(false);
      recoveryReconnect = new RecoveryReconnect();
      if (Statics.tasks != null)
        Statics.tasks.add(recoveryReconnect);
      recoveryReconnect.execute();
    } catch (final Exception ex) {
      // connectionTask is set only inside doInBackground, so this fallback with result 5 runs only
      // if that had already happened.
      if (recoveryReconnect != null && recoveryReconnect.connectionTask != null)
        recoveryReconnect.connectionTask.onPostExecute(5);
    }
  }

  /**
   * Removes a pending scheduled retry. Any exception or error is swallowed.
   */
  public static void clear() {

    try {
      if (recoveryReconnectHandler != null)
        recoveryReconnectHandler.removeCallbacks(recoveryReconnectRunnable);
    } catch (final Exception ex) {
    } catch (final Throwable err) {
    }
  }
}
