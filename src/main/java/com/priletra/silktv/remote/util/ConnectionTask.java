/*
 * Runs one connection-related job in the background, chosen by its first integer parameter:
 * loading the server list from the remote config, connecting with the stored registration code,
 * registering by PIN, or disconnecting. connectSocket opens RemoteService.socket, sends a 32-byte
 * key and maps the single reply byte to a ServerResponse code. afterConnection then waits for a
 * second byte that completes the session. onPostExecute hands the code to postConnect, which
 * drives MainActivity and frees this kind's static slot. The static slots let ping refuse to start
 * a second task of the same kind, and the shared session state lives in Statics, CurrentState and
 * RemoteService.socket.
 */
package com.priletra.silktv.remote.util;

import android.os.AsyncTask;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.fragments.EPG;
import com.priletra.silktv.remote.fragments.Swipe;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.RemoteService;
import com.priletra.silktv.remote.helper.Statics;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionTask extends AsyncTask<Integer, Void, Integer> {
    /**
     * True from the start of a CONNECT or CONNECT_PIN run until onPostExecute, cancelAll or logOut
     * resets it.
     */
    public static boolean connecting;
    /**
     * Count of configured servers; connectByPIN decrements it to walk the list from the last index
     * down, and onPostExecute resets it to the list length after every run so the next PIN attempt
     * starts over.
     */
    private static int serverNumber;
    /**
     * Set on the UI thread while the server waits for the user to confirm a PIN registration;
     * reset by onPostExecute, cancelAll and logOut.
     */
    public static boolean confirmation;
    /**
     * The active task of each kind; ping returns early while a slot is non-null, and postConnect,
     * cancel, cancelAll and logOut clear it.
     */
    private static ConnectionTask connect, connectByPin, config;
    /**
     * The signal this instance was started with, kept so postConnect and cancel know which static
     * slot to clear.
     */
    private int param;
    /**
     * incorrectPinExists belongs to the instance, so it survives the recursive connectByPIN calls
     * and turns a final exhaustion into incorrectPin; exitApp is set only through
     * disconnectSocket.
     */
    private boolean incorrectPinExists, exitApp;

    @Override
    protected void onPreExecute() {
        // Only a task whose exitApp is false shows the connecting state.
        if (!exitApp) {
            MainActivity.connecting();
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        int key = params[0];
        // A key matching none of the cases leaves this value, so the task returns unknown.
        int result = ServerResponse.unknown;
        param = key;
        // 6: connect, 8: connect by PIN, 15: read config, 16: disconnect
        switch (key) {
            case ServerSignal.READ_CONF:
                // Registered from the background thread, so ping blocks new READ_CONF requests
                // from this point until the slot is cleared.
                config = ConnectionTask.this;
                result = readConfig();
                break;
            case ServerSignal.CONNECT:
                connecting = true;
                connect = ConnectionTask.this;
                result = connectToServer();
                break;
            case ServerSignal.DISCONNECT:
                result = disconnect();
                break;
            case ServerSignal.CONNECT_PIN:
                connecting = true;
                connectByPin = ConnectionTask.this;
                result = connectByPIN();
                break;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
        super.onProgressUpdate(progress);
        // Reached through publishProgress in afterConnection, which runs only for a PIN
        // registration, so the confirmation prompt appears on the UI thread while the worker
        // blocks on the socket.
        MainActivity.showConfirmation(true);
        confirmation = true;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        connecting = false;
        confirmation = false;
        if (Statics.servers != null) {
            // Resetting the count here lets the next connectByPIN run start again from the last
            // server.
            serverNumber = Statics.servers.length();
        }
        // disconnect returns ServerSignal.DISCONNECT, so a disconnect task only drops the socket
        // reference instead of going through postConnect.
        if (result != ServerSignal.DISCONNECT) {
            postConnect(result);
        } else {
            Util.log("ConnectionTask -> onPostExecute: RemoteService.socket = null");
            RemoteService.socket = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Clears the static slot so a later ping can start a new task of this kind.
        cancel();
    }

    @Override
    protected void onCancelled(Integer integer) {
        super.onCancelled(integer);
        cancel();
    }

    private int readConfig() {
        // Once the server list is loaded, later calls only refresh serverNumber. Otherwise the
        // config is fetched over HTTP, and any failure, such as a missing proxy or pix key,
        // returns read_conf_problem.
        int task = ServerResponse.read_conf_problem;
        try {
            if (Statics.servers != null) {
                serverNumber = Statics.servers.length();
                task = ServerSignal.READ_CONF;
            } else {
                JSONObject json = new JSONObject(MHelper.GetStringFromUrl(Constants.CONFIG_URL));
                Statics.servers = json.getJSONArray(Keys.Conf.PROXY);
                Statics.PIX_URL = json.getString(Keys.Conf.PIX_URL);
                try {
                    Statics.SEARCH_COVER_URL = json.getString(Keys.Conf.SEARCH_URL);
                    if ("".equals(Statics.SEARCH_COVER_URL)) {
                        Statics.SEARCH_URL = null;
                    } else {
                        Statics.SEARCH_URL = Statics.SEARCH_COVER_URL + Statics.SEARCH_URL;
                        Statics.SEARCH_ID_URL = Statics.SEARCH_COVER_URL + Statics.SEARCH_ID_URL;
                    }
                } catch (JSONException e) {
                    // A missing search key only disables search and does not fail the read.
                    Statics.SEARCH_URL = null;
                }
                // optional conf option for shared channels
                if (json.has(Keys.Conf.SHARE_IDS)) {
                    JSONArray arr = json.getJSONArray(Keys.Conf.SHARE_IDS);
                    int arrLength = arr.length();
                    Statics.shareIds = new ArrayList<>(arrLength);
                    for (int i = 0; i < arrLength; i++) {
                        // Each element must be an Integer; any other type throws and makes the
                        // method return read_conf_problem.
                        Statics.shareIds.add((Integer)arr.get(i));
                    }
                    Util.log("shared channel ids: " + Statics.shareIds);
                } else {
                    Util.log("shared_channel_ids does not exists in config");
                }
                task = ServerSignal.READ_CONF;
            }
        } catch (Exception e) {
            task = ServerResponse.read_conf_problem;
        }
        return task;
    }

    /**
     * Without a stored registration code, returns needPin at once. Otherwise it runs TRY_COUNTER
     * rounds over all servers in list order, pausing 1.5 s before each round. It stops at the
     * first success or STBIsLoggedOut, and afterwards returns needPin if any server asked for a
     * PIN, else serverError. With TRY_COUNTER 2 and three servers that is at most six attempts.
     */
    public int connectToServer() {

        int result = ServerResponse.serverError;
        int j, i, port_number;
        String ip;
        String reg_code;
        int tmp_res = 0;
        JSONObject server;
        try {
            reg_code = CurrentState.getStringFromPref(Keys.Prefs.STBCODE, null);
            if (reg_code == null) {
                return ServerResponse.needPin;
            } else if (Statics.servers == null && readConfig() == ServerResponse.read_conf_problem) {
                return result;
            }
            for (j = 0; j < Constants.TRY_COUNTER; j++) {
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                    Util.log("Can not sleep in connectToServer");
                }
                Util.log("try " + j);
                for (i = 0; i < Statics.servers.length(); i++) {
                    server = (JSONObject) Statics.servers.get(i);
                    if (server != null) {
                        ip = server.getString(Keys.Conf.IP);
                        port_number = server.getInt(Keys.Conf.PORT);
                        tmp_res = connectSocket(reg_code, ip, port_number);

                        // A logged-out reply ends all retries at once instead of trying the
                        // remaining servers.
                        if (tmp_res == ServerResponse.STBIsLoggedOut) {
                            Util.log("returning result STBIsLoggedOut");
                            return tmp_res;
                        } else if (tmp_res == ServerResponse.sucsess) {
                            return tmp_res;
                        }
                        else if (tmp_res == ServerResponse.needPin)
                            incorrectPinExists = true;
                    }//If server is not null
                }//for loop

            }//counter
            if (incorrectPinExists)
                return ServerResponse.needPin;
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Connects to one server with an empty code, so connectSocket sends EMPTY_KEY, retrying up to
     * TRY_COUNTER times. It stops early on needPin or success and otherwise returns the last
     * attempt's code. A bad index or entry gives serverError.
     */
    private int connectToServer(int client_index) {
        int result;
        String ip, reg_code;
        int j, tmp_res, port_number;
        JSONObject server;
        result = ServerResponse.unknown;
        try {
            server = (JSONObject) Statics.servers.get(client_index);
            if (server != null) {
                ip = server.getString(Keys.Conf.IP);
                port_number = server.getInt(Keys.Conf.PORT);
                for (j = 0; j < Constants.TRY_COUNTER; j++) {
                    reg_code = "";
                    tmp_res = connectSocket(reg_code, ip, port_number);
                    result = tmp_res;

                    if (tmp_res == ServerResponse.needPin || tmp_res == ServerResponse.sucsess) {
                        return tmp_res;
                    }
                }
            }
        } catch (JSONException e) {
            result = ServerResponse.serverError;
        }
        return result;
    }

    /**
     * Replaces RemoteService.socket with a new connection, sends the key and returns the code for
     * the reply byte. Any connect timeout, I/O error or unexpected byte gives unknown.
     */
    private int connectSocket(String reg_code, String ip, int port_number) {
        int res = ServerResponse.unknown;
        byte buf;
        try {
            // A socket left by an earlier attempt is closed before it is replaced.
            try {
                // On the first attempt the socket is still null; the resulting exception is
                // swallowed.
                RemoteService.socket.close();
            } catch (Exception e) {
            }
            RemoteService.socket = new Socket();
            Util.log("connecting : " + ip + " : " + port_number);
            RemoteService.socket.connect(new InetSocketAddress(ip, port_number), Constants.CONNECTION_TIMEOUT);
            Util.log("Connected :" + ip + " : " + port_number);
            // anything but a 32 char reg_code is sent as the empty key
            if (reg_code.length() != 32) {
                reg_code = Constants.EMPTY_KEY;
            }
            MHelper.GenSend(RemoteService.socket, reg_code.getBytes(), 32);
            Util.log("key was sent");
            buf = MHelper.RecvByte(RemoteService.socket);
            Util.log("receive afer key");
            if (buf == (byte) 0xAA) {
                Util.log("AA");
                res = ServerResponse.sucsess;
                // A success still needs the closing handshake, which can turn it into disagree.
                res = afterConnection(res);
            } else if (buf == (byte) 0xBB) {
                Util.log("BB");
                // means STB is not registered and you will need to enter PIN
                res = ServerResponse.needPin;
            } else if (buf == (byte) 0xCC) {
                Util.log("CC");
                // server reports an error
                res = ServerResponse.serverError;
            } else if (buf == (byte) 0xAB) {
                Util.log("AB");
                res = ServerResponse.STBIsLoggedOut;
            } else
                throw (new Exception("Protocol error"));

        } catch (Exception e) {
            Util.log("connectSocket : " + e.toString());
            res = ServerResponse.unknown;
        }
        return res;
    }

    /**
     * Tries one server per call, from the last index down, recursing to the next on any failure.
     * For a reachable server it sends the four PIN bytes; a 0xAA reply is followed by a 32-byte
     * registration key stored in Statics.connectinKey. With three servers, serverNumber goes 3 to
     * 2, 1, 0, and reaching -1 ends the walk.
     */
    private int connectByPIN() {
        int tmp_res;
        try {
            if (Statics.servers == null && readConfig() == ServerResponse.read_conf_problem) {
                Statics.connectinKey = null;
                return ServerResponse.serverError;
            }
            // serverNumber holds the list length when a run starts, so the first decrement yields
            // the last valid index.
            serverNumber--;
            if (serverNumber < 0) {
                Statics.connectinKey = null;
                // An exhausted list reports incorrectPin only if some server rejected the PIN.
                return incorrectPinExists ? ServerResponse.incorrectPin : ServerResponse.serverError;
            }

            tmp_res = connectToServer(serverNumber);

            // Any other code means the socket is open and the server is ready to read the PIN.
            if (tmp_res != ServerResponse.unknown && tmp_res != ServerResponse.serverError) {
                MHelper.GenSend(RemoteService.socket, Statics.pinToSend.getBytes(), 4);
                byte buf = MHelper.RecvByte(RemoteService.socket);
                if (buf == (byte) 0xAA) {
                    byte registrationKeyInBytes[] = new byte[32];
                    MHelper.GenRecv(RemoteService.socket, registrationKeyInBytes, 32);
                    Statics.connectinKey = new String(registrationKeyInBytes);
                    // Passing needPin makes afterConnection publish progress, so the user is asked
                    // to confirm the registration.
                    return afterConnection(ServerResponse.needPin);
                }
                // means incorrect PIN you will need to enter PIN
                else if (buf == (byte) 0xBB) {
                    incorrectPinExists = true;
                    return connectByPIN();
                } else {
                    return connectByPIN();
                }
            } else
                return connectByPIN();

        } catch (SocketException e) {
            // A socket failure moves on only while lower indexes remain; at index 0 it falls
            // through to clearing the key.
            if (serverNumber > 0)
                return connectByPIN();
        } catch (Exception e) {
        }
        Statics.connectinKey = null;
        return ServerResponse.unknown;
    }

    /**
     * Sends 0xAA, then blocks for one byte: 0xAA notifies the connection and yields sucsess, while
     * any other byte or read error yields disagree. A failure of the first send is thrown to the
     * caller instead.
     */
    private int afterConnection(int res) throws Exception {
        MHelper.SendByte(RemoteService.socket, (byte) 0xAA);
        Util.log("afterConnection: AA was sent");
        if (res == ServerResponse.needPin) {
            publishProgress();
        }
        try {
            Util.log("afterConnection: waiting user to confirm");
            if (MHelper.RecvByte(RemoteService.socket) != (byte) 0xAA) {
                throw new Exception("Error");
            } else {
                Util.log("afterConnection: user accepted");
                Statics.notifyConnection();
                res = ServerResponse.sucsess;
            }
        } catch (Exception e) {
            Util.log("Exception -> afterConnection: " + e.toString());
            res = ServerResponse.disagree;
        }
        return res;
    }

    /**
     * Runs on the UI thread. It frees the static slot and the Statics.tasks entry before acting,
     * and any exception in the handling is swallowed.
     */
    private void postConnect(int result) {
        try {
            if (param == ServerSignal.CONNECT) {
                connect = null;
            } else if (param == ServerSignal.CONNECT_PIN) {
                connectByPin = null;
            }
            if (Statics.tasks != null) {
                Statics.tasks.remove(ConnectionTask.this);
            }
            Util.log("result: " + result);

            // For example, needPin only opens the PIN prompt, while disagree also opens it and
            // then tears down the socket.
            switch (result) {
                case ServerResponse.sucsess:
                    // Starts loading the current info and posts the analytics runnable, which
                    // keeps rescheduling itself every minute.
                    ServerTask.ping(ServerSignal.LOAD_CURRENT_INFO);
                    Statics.firstConnection = true;
                    Constants.gAnalyticsHandler.post(Constants.gAnalyticsRunnable);
                    break;
                case ServerResponse.incorrectPin:
                    String str = Util.getStrFromResById(MainActivity.getInstance(), R.string.incorrectPin);
                    error(str, true);
                    break;
                case ServerResponse.needPin:
                    MainActivity.requestPin();
                    break;
                case ServerResponse.serverError:
                case ServerResponse.unknown:
                    Util.log("was protocol problem");
                    str = Util.getStrFromResById(MainActivity.getInstance(), R.string.server_connection_problem);
                    error(str, false);
                    break;
                case ServerResponse.disagree:
                    MainActivity.requestPin();
                    disconnectSocket();
                    break;
                case ServerResponse.read_conf_problem:
                // Both config outcomes only free the config slot.
                case ServerSignal.READ_CONF:
                    config = null;
                    break;
                case ServerResponse.STBIsLoggedOut:
                    str = Util.getStrFromResById(MainActivity.getInstance(), R.string.stbLogin);
                    error(str, false);
                    // Schedules a recovery reconnect after REGULAR_INTERVAL only when no message
                    // with code 0 is already queued.
                    if (RecoveryReconnect.recoveryReconnectHandler != null) {
                        boolean check = RecoveryReconnect.recoveryReconnectHandler.hasMessages(0);
                        if (!check) {
                            RecoveryReconnect.recoveryReconnectHandler.postDelayed(RecoveryReconnect.recoveryReconnectRunnable, Constants.REGULAR_INTERVAL);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void cancel() {
        // Only the three kinds with a static slot need clearing; a disconnect task has none.
        switch (param) {
            case ServerSignal.READ_CONF:
                config = null;
                break;
            case ServerSignal.CONNECT:
                connect = null;
                break;
            case ServerSignal.CONNECT_PIN:
                connectByPin = null;
                break;
        }
    }

    /**
     * Disconnects with exitApp true, so afterDisconnect does not open the PIN prompt itself, then
     * shows the message.
     */
    public void error(String str, boolean isError) {
        disconnectSocket(true);
        MainActivity.error(str, isError);
    }

    /**
     * Sends "key 0" and waits for one reply byte, then closes the socket whatever happened. Every
     * failure is only logged, and the result is always ServerSignal.DISCONNECT.
     */
    private int disconnect() {

        try {
            try {
                MHelper.SendString(RemoteService.socket, "key 0");
                Util.log("key 0");
                MHelper.RecvByte(RemoteService.socket);
            } catch (Exception e) {
                Util.log("AsyncTask -> disconnect:  " + e.toString());
            } finally {
                try {
                    RemoteService.socket.close();
                } catch (RuntimeException e) {
                    Util.log("AsyncTask -> disconnect ->  finally -> RuntimeException: " + e.toString());
                } catch (Exception e) {
                    Util.log("AsyncTask -> disconnect ->  finally : " + e.toString());
                } catch (Throwable e) {
                    Util.log("AsyncTask -> disconnect ->  finally -> Throwable: " + e.toString());
                }
            }
        } catch (Exception e) {
            Util.log("can not colose socket:" + e.toString());
        }

        return ServerSignal.DISCONNECT;

    }

    /**
     * Result codes of the background methods, switched on in postConnect.
     */
    public interface ServerResponse {
        int serverError = 5;
        int incorrectPin = 4;
        int disagree = 2;
        int needPin = 1;
        int sucsess = 3;
        int unknown = 0;
        int read_conf_problem = 6;
        int STBIsLoggedOut = 7;
    }

    /**
     * Resets the UI and session state after a disconnect. With no live activity it only requests
     * garbage collection. The PIN prompt opens only when no recovery reconnect is pending and the
     * app is not exiting.
     */
    public static void afterDisconnect(boolean exitApp) {

        if (MainActivity.getInstance() == null) {
            System.gc();
        } else {
            try {
                RecoveryReconnect.clear();
                MainActivity.hideInput();
                Statics.cancelNotification();
                Statics.removePostInfo();
                CurrentState.setConnected(false);
                CurrentState.setSearchId(null);
                CurrentState.setAllChanns(false);
                CurrentState.setEPG(null);
                CurrentState.setEpgDate(-1);
                CurrentState.setUserId(0, exitApp);
                ServerTask.clearUserProfile();
                Swipe.setUserProfile();
                if (!Statics.recoveryReconnect) {
                    if (!exitApp) {
                        MainActivity.requestPin();
                    }
                    Statics.recoveryReconnect = false;
                } else {
                    Util.log("__recoveryReconnect in afterDisconnect____ : " + Statics.recoveryReconnect);
                }
                List<ProgramUnit> list = EPG.getEPGList();
                if (list != null) {
                    list.clear();
                }
                list = CurrentState.getEPGList();
                if (list != null) {
                    list.clear();
                }
                // Stops the pending socket callback so nothing more runs on the closed connection.
                RemoteService.socketHandler.removeCallbacks(RemoteService.socketRunnable);
            }catch (Exception e){
                Util.log("afterDisconnect : " +  e.toString());
            }
            System.gc();
        }
    }

    /**
     * Starts a task for the given signal unless one of the same guarded kind is active. Disconnect
     * and any other key always start a new task. The task is recorded in Statics.tasks so
     * cancelAll and logOut can cancel it.
     */
    public static void ping(Integer... params) {
        switch (params[0]) {
            case ServerSignal.CONNECT:
                RecoveryReconnect.clear();
                if (connect != null) {
                    return;
                }
                break;
            case ServerSignal.CONNECT_PIN:
                RecoveryReconnect.clear();
                if (connectByPin != null) {
                    return;
                }
                break;
            case ServerSignal.READ_CONF:
                RecoveryReconnect.clear();
                if (config != null) {
                    return;
                }
                break;
        }
        Statics.vibrateOnCommand();
        ConnectionTask task = new ConnectionTask();
        if (Statics.tasks != null) {
            Statics.tasks.add(task);
        }
        try {
            // Execution failures, such as an illegal state, are swallowed, leaving the task in
            // Statics.tasks.
            task.execute(params);
        } catch (Exception e) {

        }

    }

    /**
     * Does nothing while connected; otherwise it resets every slot and flag and cancels all
     * tracked tasks.
     */
    public static void cancelAll() {
        if (!CurrentState.isConnected()) {
            config = null;
            connect = null;
            connectByPin = null;
            connecting = false;
            confirmation = false;
            if (Statics.tasks != null) {
                for (AsyncTask task : Statics.tasks) {
                    if (task != null) {
                        task.cancel(true);
                    }
                }
                Util.clearDialog(Statics.globalPopup);
                Statics.tasks.clear();
            }
        }
    }

    /**
     * Unlike cancelAll, cancels the tasks whatever the connection state.
     */
    public static void logOut() {

        if (config != null) {
            config.cancel(true);
            config = null;
        }

        if (connect != null) {
            connect.cancel(true);
            connect = null;
        }
        if (connectByPin != null) {
            connectByPin.cancel(true);
            connectByPin = null;
        }
        connecting = false;
        confirmation = false;
        if (Statics.tasks != null) {
            for (AsyncTask task : Statics.tasks) {
                if (task != null) {
                    task.cancel(true);
                }
            }
            Util.clearDialog(Statics.globalPopup);
            Statics.tasks.clear();
        }
    }

    public static void disconnectSocket() {
        disconnectSocket(false);
    }

    /**
     * The disconnect runs on the thread pool, so it is not queued behind a connect task blocked on
     * AsyncTask's default serial executor. afterDisconnect runs at once in finally on the calling
     * thread, without waiting for the close, even if starting the task failed.
     */
    public static void disconnectSocket(final boolean exitApp) {
        try {
            ConnectionTask connectionTask = new ConnectionTask();
            connectionTask.exitApp = exitApp;
            connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ServerSignal.DISCONNECT);
        } catch (Exception e) {
            Util.log("disconnectSocket : " + e.toString());
        } finally {
            try {
                afterDisconnect(exitApp);
            } catch (Exception e) {
                Util.log("disconnectSocket -> finally : " + e.toString());
            }
        }
    }

}
