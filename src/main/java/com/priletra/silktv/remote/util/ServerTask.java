/*
 * Runs each remote-control request to the set-top box as an AsyncTask picked by an integer signal.
 * Key, text, channel and VOD switch, status, channel list and EPG commands go through MHelper on
 * RemoteService.socket, while search and VOD details are HTTP requests that return JSON. ping
 * builds and starts the tasks and keeps static slots, so a second channel load is dropped and a
 * new EPG load or search replaces the running one. The background step fills shared lists in
 * Channels, EPG, Search and CurrentState and publishes indexes, so rows are added on the UI
 * thread. onPostExecute then runs a post step for the signal, or reconnect recovery after a
 * SocketException.
 */
package com.priletra.silktv.remote.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.Search;
import com.priletra.silktv.remote.adapters.ChannelAdapter;
import com.priletra.silktv.remote.adapters.ProgramAdapter;
import com.priletra.silktv.remote.adapters.SearchAdapter;
import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.fragments.EPG;
import com.priletra.silktv.remote.fragments.Keyboard;
import com.priletra.silktv.remote.fragments.Swipe;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.DeepLink;
import com.priletra.silktv.remote.helper.EPGLoaderData;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.RemoteService;
import com.priletra.silktv.remote.helper.Share;
import com.priletra.silktv.remote.helper.Statics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The params are the signal followed by optional ints: a key code, or a VOD id and source id.
 * Progress values are list indexes or an id pair. The Boolean result tells the post step whether
 * the exchange with the box succeeded.
 */
public class ServerTask extends AsyncTask<Integer, Integer, Boolean> {
    /**
     * Holds the last query that search() actually sent. ping compares it with Statics.searchText
     * so it does not start the same new search twice. Failure paths set it back to null so the
     * same text can be tried again.
     */
    public static String searchText;
    
    /**
     * Holds the running channel load. While it is set, ping returns without starting another
     * LOAD_CHANNELS task. postLoadChannels and clearTaskList set it back to null.
     */
    private static ServerTask channelTask;
    /**
     * Set when the box answers a channel switch with the byte -1. postSwithChannels then only
     * clears the deep link and refreshes the channel list, and skips the full post-switch update.
     */
    private boolean canNotSwitch;
    /**
     * The ServerSignal this task runs. onPreExecute uses the constructor value. doInBackground
     * overwrites it with params[0], which ping builds from the same array.
     */
    private int parameter;
    /**
     * Static, so it carries over between info polls. It holds the pipe-separated key=value message
     * from the last info reply, or null when the box sent an empty string.
     */
    private static String stbMsg;
    /**
     * The user id from the info reply. A value of 0 makes postLoadCurrentInfo reset the profile. A
     * value that differs from CurrentState's id triggers a profile fetch and a channel reload.
     */
    private int userID;
    /**
     * Set by any socket step that catches SocketException. onPostExecute then skips the signal's
     * post step and starts recovery instead.
     */
    private boolean socketException;
    /**
     * Static count of retries left for a failed search. Each failure while it is above zero
     * fetches a new search session id. postSearch puts it back to 2 after a success, or after
     * giving up.
     */
    private static int searchTryCounter = 2;
    /**
     * True when getText finds that the box's field text equals the text the app last received.
     * postLoadCurrentInfo then does not show the text input again.
     */
    private boolean isSameText;
    /**
     * Holds the running EPG load. ping cancels it and takes its place when a new EPG load is
     * requested. postLoadEPG sets it to null.
     */
    private static ServerTask epgTask;
    /**
     * Holds the running new search. ping cancels it when a different query arrives. postSearch
     * sets it to null.
     */
    private static ServerTask searchTask;
    /**
     * VOD details fetched by loadVODInfo, with the decoded cover stored under the "logo" key.
     * onProgressUpdate reads it to fill the popup and then sets it to null.
     */
    private JSONObject vodJson;
    
    /**
     * Only records the signal. ping passes the same value again as params[0] when it executes the
     * task.
     */
    public ServerTask(int parameter){
        this.parameter = parameter;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Every signal except LOAD_CURRENT_INFO cancels the toast in Statics.backToast. Any error
        // while cancelling is ignored.
        if(parameter != ServerSignal.LOAD_CURRENT_INFO){
          try {
            if (Statics.backToast != null) {
              Statics.backToast.cancel();
            }
          } catch (Exception e) {
          }
        }
        
        // Turns on each screen's waiting state on the UI thread before the background load starts.
        switch (parameter) {
          case ServerSignal.LOAD_CHANNELS:
              Channels.wait(true);
              break;
          case ServerSignal.LOAD_EPG:
              EPG.wait(true);
              // Old programs leave the EPG adapter here. loadEPG also publishes an empty progress
              // that clears it again before the first row arrives.
              clearEPGAdapter();
              break;
          case ServerSignal.SEARCH:
              // A new search empties the shown results here, so the background load only adds rows.
              if (!Statics.loadingMore) {
                  Search.getData().clear();
                  Search.refresh();
              }
          // SEARCH falls through to here, so both search signals show the search wait indicator.
          case ServerSignal.LOAD_SEARCH_ID:
              Search.wait(true);
              break;
          default:
              break;
      }
    }
    
    @Override
    protected Boolean doInBackground(Integer ... params) {
        // KEY_PRESS reads the key code from params[1]. The two VOD signals read the VOD id from
        // params[1] and the source id from params[2].
        parameter = params[0];
        Util.log("doInBackground ...................................   " + parameter);
        // Signals without a case return true. A load that is already cancelled skips its work, and
        // AsyncTask then calls onCancelled instead of onPostExecute.
        boolean result = true;
        switch (parameter) {
            case ServerSignal.SWITCH_CHANNEL:
                result = switchChannel();
                break;
            case ServerSignal.LOAD_CHANNELS:
                if(isCancelled()){
                    break;
                }
                result = loadChannels();
                break;
            case ServerSignal.LOAD_CURRENT_INFO:
                result = loadCurrentInfo();
                break;
            case ServerSignal.KEY_PRESS:
                result = sendKey(params[1]);
                break;
            case ServerSignal.SEND_TEXT:
                result = sendText();
                break;
            case ServerSignal.LOAD_EPG:
                if(isCancelled()){
                    break;
                }
                result = loadEPG();
                break;
            case ServerSignal.LOAD_CURRENT_EPG:
                result = loadCurrentEPG();
                break;
            case ServerSignal.SEARCH:
                if(isCancelled()){
                    break;
                }
                result = search();
                break;
            case ServerSignal.LOAD_VOD_INFO:
                result = loadVODInfo(params[1], params[2]);
                break;
            case ServerSignal.SWITCH_VOD:
                result = switchVOD(params[1], params[2]);
                break;
            case ServerSignal.LOAD_SEARCH_ID:
                result = loadSearchId();
                break;

            default:
                break;
        }
        return result;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // For list loads, a progress call with no values means clear the adapter. A call with one
        // value gives the index of the item just added to the shared list.
        switch (parameter) {
        
            case ServerSignal.LOAD_CHANNELS:
                if(values == null || values.length == 0){
                    Channels channelClass = Channels.getInstance();
                    if(channelClass == null){
                        break;
                    }
                      ChannelAdapter adapter = (ChannelAdapter) channelClass.getListView().getAdapter();
                      if (adapter != null) {
                          adapter.clear();
                      }
                }else{
                    // The index refers to Channels.getChannelList(), which holds every channel.
                    // Hidden channels are simply never published, so the indexes still line up.
                    channelProgress(values[0]);
                }
                break;
            case ServerSignal.LOAD_EPG:
                if(values == null || values.length == 0){
                    clearEPGAdapter();
                }else{
                    epgProgress(values[0]);
                }
                break;
            case ServerSignal.SEARCH:
                // search() has already added the row to Search's data list, so redrawing the list
                // is enough.
                searchProgress();
                break;
              
          // switchChannel publishes the channel's EPG index when the channel does not need an EPG
          // load, and no values otherwise. The catch keeps the hide, refresh and back-press steps
          // after it running whatever fails inside.
          case ServerSignal.SWITCH_CHANNEL:
            try {
              ChannelUnit channel = CurrentState.getChannel();
              if (channel != null) {
                MainActivity.share(channel.isShareable());
              }
                  if (values != null) {
                      // Index into EPG's program list of the program the switch went to. The
                      // adapter marks it as the current row.
                      int scrollPos = values[0];

                      List<ProgramUnit> list = EPG.getEPGList();
                      ProgramUnit prog = list.get(scrollPos);
                      EPG epgClass = EPG.getInstance();
                      if (epgClass != null) {
                        ProgramAdapter adapter = epgClass.getAdapter();
                          if (adapter != null) {
                            adapter.setCurrentEPGPos(scrollPos);
                          }
                      }

                      // Example for a program that has not started yet: if entries 0 and 1 are
                      // past now and entry 2 is not, the time becomes the start of entry 1 plus
                      // 1000 ms. Statics.switchedEPG is then set, and switchChannel checks it
                      // before it writes its own time.
                      if (!prog.isPastNow()) {
                        long scrollEPGBeg = -1;
                        for (int i = 0; i < list.size(); i++) {
                          ProgramUnit p = list.get(i);
                          if (!p.isPastNow() && (i - 1 > -1)) {
                            p = list.get(i - 1);
                            scrollEPGBeg = p.getBeg();
                            break;
                          }
                        }

                        if (scrollEPGBeg > -1) {
                          // The start is converted to milliseconds, moved, and converted back,
                          // because the raw 64-bit value is not in milliseconds.
                          long dateMills = MHelper.GetDateTime64(scrollEPGBeg);
                          // one second past the program's start
                          long secInMills = 1000;
                          dateMills += secInMills;

                          Date date = new Date(dateMills);
                          CurrentState.setTime(MHelper.GetTime64Date(date));
                          Statics.switchedEPG = true;
                        } else {
                          // No entry before a not-yet-past one was found, so the state time falls
                          // back to now.
                          CurrentState.setTime(MHelper.GetTimeNow64());
                        }
                      } else {
                        // A past program puts the state time one raw unit past its start, with no
                        // millisecond conversion.
                        CurrentState.setTime(prog.getBeg() + 1);
                      }

                      EPG.refresh();
                  }
            } catch (Exception e) {
              Util.log("swich chan Exception onProgressUpdate");
            }
            // These steps run even when the EPG block threw. They also close the search screen
            // after the switch.
            EPG.hideCurrentEPG();
            Channels.refresh();
            Search search = Search.getInstance();
            if (search != null) {
              search.onBackPressed();
            }

            break;
        
          case ServerSignal.SWITCH_VOD:
            // switchVOD publishes only after the box acknowledged the VOD switch.
            Search.finishVodSwitch();
            break;
            
          // No values means vodJson was loaded and the details popup is built from it. Two values,
          // the VOD id and source id, mean the details request failed, so the switch is sent
          // straight away.
          case ServerSignal.LOAD_VOD_INFO:
              try {
                if (values.length == 0) {
                  Statics.globalPopup = Util.create(Search.getInstance(), false, true, true, R.layout.vod_search_res);
                  TextView textView = (TextView) Statics.globalPopup.findViewById(R.id.vodName);
                  // isNull is true for both a missing key and a JSON null, so each such text field
                  // shows an empty string.
                  String name = vodJson.isNull("name") ? "" : vodJson.getString("name");
                  textView.setText(name);

                  textView = (TextView) Statics.globalPopup.findViewById(R.id.vodYear);
                  String year = vodJson.isNull("year")?"":vodJson.getString("year");
                  textView.setText(year);

                  textView = (TextView) Statics.globalPopup.findViewById(R.id.vodCountry);
                  String country = vodJson.isNull("country")?"":vodJson.getString("country");
                  textView.setText(country);

                  textView = (TextView) Statics.globalPopup.findViewById(R.id.vodGenre);
                  String genre = vodJson.isNull("genre")?"":vodJson.getString("genre");
                  textView.setText(genre);

                  textView = (TextView) Statics.globalPopup.findViewById(R.id.vodDesc);
                  String desc = vodJson.isNull("description") ? "" : vodJson.getString("description");
                  textView.setText(desc);

                  textView = (TextView) Statics.globalPopup.findViewById(R.id.vodCast);
                  String cast = vodJson.isNull("castCrew")?"":vodJson.getString("castCrew");
                  textView.setText(cast);

                  // getInt throws when id or sourceId is missing. The catch below then drops the
                  // popup without showing it.
                  final int vodId = vodJson.getInt("id");
                  final int sourceId = vodJson.getInt("sourceId");

                  ImageView imageView = (ImageView) Statics.globalPopup.findViewById(R.id.vodLogo);
                  // The value under "logo" is the Bitmap object that loadVODInfo put there, not a
                  // JSON string.
                  Bitmap logo = vodJson.isNull("logo") ? null : (Bitmap) vodJson.get("logo");
                  imageView.setImageBitmap(logo);

                        View switchVodBut = Statics.globalPopup.findViewById(R.id.switchVOD);
                        switchVodBut.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                              // The switch is sent only while Search reports a connection. The
                              // popup stays open otherwise.
                              if (!Search.disconected()) {
                                Statics.watchingVOD = true;
                                ping(ServerSignal.SWITCH_VOD, vodId, sourceId);
                                Statics.globalPopup.dismiss();
                              }
                            }
                        });

                  // The listener holds only the two final ids, so the details can be dropped
                  // before the popup is shown.
                  vodJson = null;

                  Statics.globalPopup.show();
                } else {
                  if (!Search.disconected()) {
                    ping(ServerSignal.SWITCH_VOD, values[0], values[1]);
                  }

                }
              } catch (Exception e) {

              }
            break;

          default:
            break;
    }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Util.log("onPostExecute ...................................   " + parameter);
        // Runs before the recovery check, so the task leaves Statics.tasks and the channel slot on
        // both paths.
        clearTaskList();
        
        // Recovery replaces the signal's post step. The flag is cleared and the thread waits one
        // second before RecoveryReconnect runs.
        if(socketException){
            socketException = false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Util.log("can not sleep");
            }
            Util.log("recovery___________________");
            RecoveryReconnect.tryRecovery();
            return;
        }
        // LOAD_VOD_INFO has no post step; it did its UI work in onProgressUpdate.
        switch (parameter) {
        
          case ServerSignal.LOAD_CURRENT_INFO:
            postLoadCurrentInfo(result);
            break;

          case ServerSignal.LOAD_CHANNELS:
            postLoadChannels(result);
             break;
          case ServerSignal.LOAD_EPG:
              postLoadEPG(result);
              break;
          case ServerSignal.KEY_PRESS:
              postKeyPress(result);
              break;
          case ServerSignal.SWITCH_CHANNEL:
            postSwithChannels(result);
            break;
          case ServerSignal.SEND_TEXT:
              postSendText(result);
              break;
          case ServerSignal.LOAD_CURRENT_EPG:
            postloadCurrentEPG(result);
            break;
          case ServerSignal.LOAD_SEARCH_ID:
            postLoadSearchId(result);
            break;
          case ServerSignal.SEARCH:
            postSearch(result);
            break;
          case ServerSignal.SWITCH_VOD:
            postSwithcVOD(result);
            break;

          default:
            break;
        }
    }
    
    @Override
    protected void onCancelled(Boolean result) {
        // AsyncTask's onCancelled(result) calls onCancelled() by default, so cancel() can run
        // twice for one cancellation.
        super.onCancelled(result);
        cancel();
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        cancel();
    }

    private void cancel() {
      // The global popup is dismissed as well as freeing the task, so a popup opened for a
      // cancelled request does not stay on screen.
      clearTaskList();
      Util.clearDialog(Statics.globalPopup);
    }
    
    private void clearTaskList() {
        // The task is removed only when the list exists; ping adds it only under the same
        // condition.
        if (Statics.tasks != null) {
            Statics.tasks.remove(this);
        }
        // A channel load that is cancelled, or goes to recovery, never reaches postLoadChannels;
        // its slot is freed here too, or ping(2) would drop every later load.
        if (channelTask == this) {
            channelTask = null;
        }
    }

    /**
     * switchVOD returns false only when the socket threw. Its other errors still count as success
     * here and refresh the lists.
     */
    private void postSwithcVOD(boolean result) {
        if (result) {
            Channels.refresh();
            EPG.refresh();
            MainActivity.share(false);
        } else {
            ConnectionTask.disconnectSocket();
            Util.isNetworkConnected(MainActivity.getInstance(), null);
    }
    }
    
    private void postLoadCurrentInfo(boolean result) {

      // On a failed info exchange the socket is disconnected and the network state is checked.
      // Nothing else in the method runs.
      if (!result) {
    	  Util.log("postLoadCurrentInfo -> problem , trying to disconnect socket");
          ConnectionTask.disconnectSocket();
          Util.isNetworkConnected(MainActivity.getInstance(), null);
          return;
    	  }

      Util.log("postLoadCurrentInfo shi mainc movida");  
        // Runs once per connection. The key used to connect is saved under STBCODE, the connected
        // state is set, and the keyboard screen is animated in.
        if (Statics.firstConnection) {
        	Util.log("showing keyboard");
            if (Statics.connectinKey != null) {
              CurrentState.addPref(Keys.Prefs.STBCODE, Statics.connectinKey);
            }

          Statics.firstConnection = false;
          MainActivity.connected();
            MainActivity.animateKeyboard();
            CurrentState.setConnected(true);
            Swipe.setUserProfile();
          }
          
          // A share request waiting for the connection opens the share screen now and is then
          // cleared.
          if(Statics.sharing){              
              new Share(MainActivity.getInstance(), null);
              Statics.sharing = false;
          }
          
          // A pending request to open the time popup is consumed here, and only when the channel
          // screen exists.
          if (Statics.goToTime) {
            Statics.goToTime = false;

        Channels c = Channels.getInstance();
            if (c != null) {
              c.showTimePopup();
            }
          }

        // The text input is shown unless getText found the same text the app already has.
        if (!isSameText) {
          MainActivity.showTextInput();
        }

            Keyboard.initKeyboardButton();
            
            // Removing the pending callback first keeps a single info poll queued, at the regular
            // interval.
            Constants.infoHandler.removeCallbacks(Constants.infoRunnable);
            Constants.infoHandler.postDelayed(Constants.infoRunnable, Constants.REGULAR_INTERVAL);
            
          // During VOD the current channel may be the placeholder with id -1 that loadCurrentInfo
          // creates. Once channels are loaded, the first channel replaces it, timed at now.
          if (Statics.watchingVOD) {
            Channels.refresh();
            EPG.refresh();

              ChannelUnit cu = CurrentState.getChannel();
            if (cu.getId() == -1 && Channels.getChannelList().size() > 0) {
              cu = Channels.getChannelList().get(0);
              cu.setTime(MHelper.GetTimeNow64());
                CurrentState.setChannel(cu);
            }
            MainActivity.share(false);
          } else {
              // For live TV, the current channel copies the flag and share state from the list
              // entry with the same id.
              ChannelUnit currentChannel = CurrentState.getChannel();
              if(currentChannel != null){
                  List<ChannelUnit> channelList = Channels.getChannelList();
                  if(channelList != null){
                      for (ChannelUnit channelUnit : channelList) {
                          if(channelUnit.getId() == currentChannel.getId()){
                              currentChannel.setFlag(channelUnit.getFlag());
                              MainActivity.share(channelUnit.isShareable());
                              break;
                          }
                      }
                      
                      
                  }
              }
          }

          checkEPGState();

            Channels.refresh();
            
            
            // A user id of 0 resets the stored id and shows the default profile. The id check
            // below then finds no change.
            if(userID == 0){
                CurrentState.setUserId(0);
                clearUserProfile();
                Swipe.setUserProfile();
            }
            
            // Example: a stbMsg of "hide=1|lang=1" gives hide "1" and lang "1". Only visible
            // channels are then listed, STBLang becomes 1, and the channels reload. A part without
            // "=" throws, and the catch skips the keys after it.
            boolean updateChans = false;
            try {
                if (stbMsg != null) {
                    String msg = stbMsg;
                    // String.split takes a regex, and a bare "|" would match the empty string, so
                    // it is quoted.
                    String array[] = msg.split(Pattern.quote("|"));
                    Map<String, String> map = new HashMap<String, String>();
                    for (String string : array) {
                        String splited[] = string.split("=");
                        map.put(splited[0], splited[1]);
                    }
                    
                    String hide = map.get("hide");
                    if(hide != null && hide.equals("1")){
                        // With all-channels off, loadChannels publishes only visible channels.
                        CurrentState.setAllChanns(false);
                    }else if(hide != null && hide.equals("0")){
                        CurrentState.setAllChanns(true);
                    }
                    String upChan = map.get("upchan");
                    // Any upchan value, whatever it says, forces a channel reload.
                    if(upChan != null){
                        updateChans = true;
                        Util.log("update channelss");
                    }
                    String lang = map.get("lang");
                    if(lang != null){
                        try {
                            // A lang value that is not a number is ignored and does not force a
                            // reload.
                            Statics.STBLang = Integer.valueOf(lang);
                            updateChans = true;
                            Util.log("STBLang: " + Statics.STBLang);
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e) {
              Util.log("postLoadCurrentInfo: " + e.toString());
            }
            
            // A changed user id is stored, the profile is redrawn, and the whole channel list
            // reloads. The returns skip the keyboard mute update when the channel screen does not
            // exist.
            if(userID != CurrentState.getUserId()){
                CurrentState.setUserId(userID);
                Swipe.setUserProfile();
                
                Channels channels = Channels.getInstance();
                if(channels == null){
                    return;
                }
                channels.onRefresh();
            }else if(updateChans){
                Channels channels = Channels.getInstance();
                if(channels == null){
                    return;
                }
                channels.onRefresh();
            }else{
                // With no change, the channel screen only checks its adapter against the current
                // data.
                Channels.checkAdapterData();
            }
            Keyboard keyboard = Keyboard.getInstance();
			if (keyboard != null) {
				keyboard.setMute();
			}
    }
    
    /**
     * Compares the day of the loaded EPG with the day of the state time. Example: EPG loaded for
     * day X, state time on day X+1, epgDate -1: epgDayValue is X and currentDay is X+1, so
     * differentDay is true. If the EPG shows the current channel, the program for the state time
     * is then fetched separately.
     */
    private void checkEPGState() {
        try {
            ChannelUnit cu = CurrentState.getChannel();
            ChannelUnit epgChannel = EPGLoaderData.getChannel();
  
            boolean channelEq = false;
            if (cu.getId() == epgChannel.getId()) {
              channelEq = true;
            }
  
            long currentTime = CurrentState.getTime();
            int currentDay = MHelper.GetDay64(currentTime);

            long currentEpgDate = CurrentState.getEpgDate();
            int epgDayValue;
            // An epgDate of -1 means no separate current-program load is active, so the loaded
            // EPG's day is compared instead.
            if (currentEpgDate == -1) {
              epgDayValue = MHelper.GetDay64(EPGLoaderData.getTime());
            } else {
              epgDayValue = MHelper.GetDay64(CurrentState.getEpgDate());
            }

          boolean differentDay = true;
            if (currentDay == epgDayValue) {
              differentDay = false;
          }
            int l = MHelper.GetDay64(EPGLoaderData.getTime());
            int c = MHelper.GetDay64(CurrentState.getTime());
            // The loaded EPG covers the state time's day, so the separate current-program view is
            // hidden and epgDate is reset to -1.
            if (l == c) {
                  EPG.hideCurrentEPG();
              EPG.refresh();
                  CurrentState.setEpgDate(-1);
                  if (Statics.playingLive) {
              Statics.playingLive = false;
            EPG epgClass = EPG.getInstance();
                    if (epgClass != null) {
                      epgClass.scrollEPGView();
                    }
                  }
            } else {
              if (channelEq && differentDay) {
                  // Live playback and VOD skip the separate fetch.
                  if (!Statics.playingLive && !Statics.watchingVOD) {
                        ping(ServerSignal.LOAD_CURRENT_EPG);
                      }
                  }

            }
          } catch (Exception ex) {
            EPG.hideCurrentEPG();
            EPG.refresh();
            if (Statics.playingLive) {
              Statics.playingLive = false;
        EPG epgClass = EPG.getInstance();
              if (epgClass != null) {
                epgClass.scrollEPGView();
              }
          }
          }

          // The different-day branch leaves playingLive untouched. It is cleared here and the EPG
          // list scrolls.
          if (Statics.playingLive) {
            Statics.playingLive = false;
         EPG epgClass = EPG.getInstance();
            if (epgClass != null) {
              epgClass.scrollEPGView();
            }
          }
        }

    private void postSendText(Boolean result) {
      // A failed text send only disconnects and checks the network. The text state stays as
      // sendText left it.
      if (!result) {
        ConnectionTask.disconnectSocket();
        Util.isNetworkConnected(MainActivity.getInstance(), null);
        }
    }

    private void postLoadEPG(boolean result) {
        // The slot is freed first, so ping starts a new EPG load afresh after this one, whatever
        // the result.
        epgTask = null;
        EPG.wait(false);
        if (!result) {
          ConnectionTask.disconnectSocket();
          Util.isNetworkConnected(MainActivity.getInstance(), null);
            return;
        }

        EPG epgClass = EPG.getInstance();
        // In landscape the title and date go to the channel screen. Otherwise they go to the EPG
        // fragment.
        if (Util.isLandscapeMode(Channels.getInstance().getActivity())) {
          Channels.initEPGTitle();
          Channels.setEPGDate(EPGLoaderData.getTime());
        } else {
          epgClass.initEPGTitle(null);
          EPG.setEPGDate(EPGLoaderData.getTime(), null);
        }
        SwipyRefreshLayout layout = epgClass.getRefreshLayout();
        if(layout != null){
            layout.setRefreshing(false);
        }
        epgClass.scrollEPGView();

        // Called after each EPG load to decide whether the current program must be fetched on its
        // own.
        checkEPGState();
    }

    private void postloadCurrentEPG(Boolean result) {
        if (result) {
            // Shows the program that loadCurrentEPG stored as covering the state time.
            EPG.setCurrentEPG(CurrentState.getEPG());
        }
    }

    private void postSwithChannels(boolean result) {
      if (!result) {
          // A failed switch disconnects only when a socket exists.
          if (RemoteService.socket != null) {
            ConnectionTask.disconnectSocket();
            Util.isNetworkConnected(MainActivity.getInstance(), null);
          }
          return;
        }
        // After a refused switch, switchChannel has already reverted the channel, so only the list
        // needs redrawing.
        if (canNotSwitch) {
          canNotSwitch = false;
          DeepLink.clear();
          Channels.refresh();
        } else {
          DeepLink.clear();
          refreshListViews();

            // Pending info polls and handler message 0 are dropped, and the next poll is queued at
            // CHAN_SWITCH_INTERVAL.
            Constants.infoHandler.removeCallbacks(Constants.infoRunnable);
            Constants.infoHandler.removeMessages(0);
            Constants.infoHandler.postDelayed(Constants.infoRunnable, Constants.CHAN_SWITCH_INTERVAL);
            
        if (!Statics.watchingVOD) {
            // For live TV the pager moves to item 2, and the EPG reloads when it is empty or when
            // the channel is marked as needing an EPG load.
            Swipe.setPagerItem(2);
            EPG epgClass = EPG.getInstance();
            if (epgClass == null) {
                return;
            }
            ProgramAdapter adapter = epgClass.getAdapter();
            if (adapter == null) {
                return;
            }

            try {

                ChannelUnit cu = CurrentState.getChannel();
              if (cu != null) {
                if (adapter.getCount() == 0) {
                  // loadEPG reads the channel back through EPGLoaderData's static getters, so the
                  // loader data is created before EPG.loadEPG.
                  new EPGLoaderData(cu);
                  EPG.loadEPG();
                } else if (cu.isLoadEPG()) {
                  // With a non-empty adapter, the reload runs only if the first row is not null.
                  ProgramUnit program = adapter.getItem(0);
                  if (program != null) {
                    new EPGLoaderData(cu);
                    EPG.loadEPG();
                  }
                }
              }
            } catch (Exception e) {
            Util.log("onPostExecute : SWITH_CHANNEL : " + e.toString());
            }

            }

          }

        }

    private void postLoadChannels(boolean result) {
        // The channel slot is freed first, so a later ping can start a new channel load.
        channelTask = null;
        Channels.wait(false);
        
        
        // This runs before the result check, so the VOD placeholder channel is replaced even after
        // a failed load, as long as channels exist.
        if(Statics.watchingVOD){
            ChannelUnit cu = CurrentState.getChannel();
            if (cu.getId() == -1 && Channels.getChannelList().size() > 0) {
              cu = Channels.getChannelList().get(0);
              cu.setTime(MHelper.GetTimeNow64());
                CurrentState.setChannel(cu);
            }
              MainActivity.share(false);
          }
          
            if (!result) {
            ConnectionTask.disconnectSocket();
            Util.isNetworkConnected(MainActivity.getInstance(), null);
        } else {
            // After a successful load the EPG of the current channel reloads, but only if the EPG
            // screen exists.
            EPG epgClass = EPG.getInstance();
            if (epgClass != null) {
                new EPGLoaderData(CurrentState.getChannel());
                EPG.loadEPG();
            }
        }

            // The list scrolls to the current channel on success and on failure, and the change
            // flag is set for other screens.
            Channels channels = Channels.getInstance();
            if (channels != null) {
              channels.scrollToCurrentChan();
              Statics.channelsChanged = true;
            }

    }
    
    private void postKeyPress(boolean result) {
        if (!result) {
            ConnectionTask.disconnectSocket();
            Util.isNetworkConnected(MainActivity.getInstance(), null);
            return;
        }
        // After an acknowledged key, Statics.postInfo is called with false.
        Statics.postInfo(false);
    }
    
    private void postLoadSearchId(boolean result) {
        // On success, the search screen's click handler is called with a null view, which runs the
        // search again with the new session.
        if (result) {
          Search search = Search.getInstance();
          if (search != null) {
              search.onClick(null);
          }
        } else {
          // On failure, searchText is cleared so the same query is not blocked by ping. The
          // problem toast is shown and the wait indicator stops.
          searchText = null;
          Search search = Search.getInstance();
          String message = Util.getStrFromResById(search, R.string.searchProblem);
          Toast toast = Util.toast(search, message);
          Search.setToast(toast);
          Search.wait(false);
        }
        }
    
    private void postSearch(boolean result) {
        searchTask = null;
        // Example: failures take the counter from 2 to 1 to 0, each clearing searchText and
        // pinging LOAD_SEARCH_ID. A failure at 0 shows the searchProblem toast and resets the
        // counter to 2.
        if (!result && searchTryCounter > 0) {
          searchTryCounter--;
          searchText = null;
          ping(ServerSignal.LOAD_SEARCH_ID);
                    } else {
          if (searchTryCounter <= 0) {
            try {
              searchText = null;
              Search search = Search.getInstance();
              String message = Util.getStrFromResById(search, R.string.searchProblem);
              Toast toast = Util.toast(search, message);
              Search.setToast(toast);
          Search.wait(false);
            } catch (Exception e) {
            }
        }
          searchTryCounter = 2;
        }
    }

    /**
     * chID is an index into the full channel list, not a channel id. An index out of range or a
     * missing list ends the method before the adapter is touched.
     */
    private void channelProgress(int chID){
        Channels channelClass = Channels.getInstance();
        ChannelUnit ch;
        try {
            ch = Channels.getChannelList().get(chID);
            // A pending deep link whose id matches the added channel opens the channel switcher at
            // the deep link's time.
            if(!DeepLink.isEmpty()){
                DeepLink deepLink = DeepLink.getData();
                if(ch.getId() == deepLink.getId()){
                    Util.showChanSwitcher(MainActivity.getInstance(), ch, deepLink.getTime());
                }
            }
            ChannelUnit cu = CurrentState.getChannel();
            if(cu != null && ch != null && cu.getId() == ch.getId()){
                cu.setFlag(ch.getFlag());
                MainActivity.share(ch.isShareable());
            }
        }
        catch (Exception ex) {
            Util.log("channelProgress: " + ex.toString());
          return;
        }

      ChannelAdapter adapter = (ChannelAdapter) channelClass.getListView().getAdapter();
        adapter.add(ch);
        adapter.notifyDataSetChanged();
        // The wait indicator stops as soon as the first channel row is shown.
        Channels.wait(false);

    }
    
    /**
     * epgIndex indexes EPG's program list. A failed lookup adds nothing.
     */
    private void epgProgress(int epgIndex){
        EPG epgClass = EPG.getInstance();
        ProgramUnit epg;
        try {
            epg = EPG.getEPGList().get(epgIndex);
        }
        catch (Exception ex) {
          return;
        }

        ProgramAdapter epgAdapter = epgClass.getAdapter();
        epgAdapter.add(epg);
        epgAdapter.notifyDataSetChanged();

        EPG.wait(false);
    }
    
    private void searchProgress(){

      // The indicator stops and the list redraws with the rows search() has added so far.
      Search.wait(false);
        Search.refresh();
    }
    
    private void refreshListViews(){
        Channels.refresh();
        EPG.refresh();
    }
    
    private boolean sendKey(int key){
        boolean result = true;
        try {
            // The command is "key " followed by the code. The box answers with one byte, and only
            // 0xAA counts as success.
            MHelper.SendString(RemoteService.socket, "key " + key);
            byte commCode = MHelper.RecvByte(RemoteService.socket);
            if (commCode == (byte) 0xAA) {
                result = true;
          } else {
              throw new Exception("Error code dows not returned 0xAA");
          }
        } catch (SocketException ex) {
          // result stays true, but onPostExecute sees the flag and goes to recovery before
          // postKeyPress runs.
          socketException = true;
      } catch (Exception ex) {
        Util.log("Exception -> sendKey: " + ex.toString());
            result = false;
        }
        return result;
    }
    
    /**
     * The box replies with a word count, then four fields for each channel in this order: DWord
     * id, DWord logical id, name string, DWord flag. A null channel list returns true without
     * sending anything.
     */
    private boolean loadChannels(){
        boolean result = true;
        List<ChannelUnit> channels = Channels.getChannelList();
        if (channels == null){
            return result;
        }
        channels.clear();
        List<ChannelUnit> visChannels = Channels.getVisChannelList();
        visChannels.clear();
        try {
            MHelper.SendString(RemoteService.socket, "list chan");
              channels.clear();
              // No values means the UI thread clears the channel adapter before the first row is
              // published.
              publishProgress();

            int listSize = MHelper.RecvWord(RemoteService.socket);
              for (int i = 0; i < listSize; i++) {
                  ChannelUnit channel = new ChannelUnit();
                  channel.setId(MHelper.RecvDWord(RemoteService.socket));
                  channel.setLid(MHelper.RecvDWord(RemoteService.socket));
                  channel.setName(MHelper.RecvString(RemoteService.socket));
                  // The current channel takes the name from the matching list entry.
                  ChannelUnit currentChannel = CurrentState.getChannel();
                  if(currentChannel != null && currentChannel.getId() == channel.getId()){
                      currentChannel.setName(channel.getName());
                  }
                  channel.setFlag(MHelper.RecvDWord(RemoteService.socket));
                if (Statics.shareIds != null) {
                  // Channels whose id appears in Statics.shareIds are marked shareable. With no id
                  // list, none are marked.
                  for (Integer id : Statics.shareIds) {
                    if (id == channel.getId()) {
                      channel.setShareable(true);
                      Util.log(channel.toString() + " is sharable");
                      break;
                        }
                    }
                }
                channels.add(channel);
                if(channel.isVisible()){
                  visChannels.add(channel);
                }
                // With all-channels off, hidden channels are still stored in the full list but are
                // never published.
                if(CurrentState.isAllChanns()){
                publishProgress(i);
                }else{
                    if(channel.isVisible()){
                        publishProgress(i);
                    }
                }
            }
            if (Statics.shareIds != null) {
              if (Statics.shareIds.size() == 0) {
                Util.log("shar channle ides list is empty");
              }
            }
        } catch (SocketException e) {
            // Sets the recovery flag and leaves result true; onPostExecute acts on the flag.
            socketException = true;
        } catch (Exception ex) {
            Util.log("loadChannels: " + ex.toString());
            result = false;
        }
        return result;
    }
    
    /**
     * The "info user" reply is a DWord user id. Only when it is above zero do a name string, a
     * DWord image size and that many image bytes follow. The method always returns true; read
     * errors go up to loadCurrentInfo.
     */
    private boolean getUserProfile() throws Exception{
        
            MHelper.SendString(RemoteService.socket, "info user");
            int userId = MHelper.RecvDWord(RemoteService.socket);
            if(userId > 0){
                String userName = MHelper.RecvString(RemoteService.socket);
                int size = MHelper.RecvDWord(RemoteService.socket);
                if(size > 0){
                    byte[] buffer = recvBytes(size);
                    Bitmap bmpImg = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    // The image is read only when the size is above zero.
                    Swipe.setUserIcon(bmpImg);
                }
                Swipe.setUserName(userName);
            }
        return true;
    }

    /**
     * Reads size bytes in chunks of at most 8192. Example: for size 20000, GenRecv is asked for
     * 8192, then 8192, then 3616 bytes. A size of 0 or less returns an empty array.
     */
    private static byte[] recvBytes(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            MHelper.GenRecv(RemoteService.socket, chunk, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Runs only when a field id is known. A zero or negative field id in the reply clears the id
     * and still returns true. Any exception, SocketException included, returns false without
     * setting the recovery flag.
     */
    private boolean sendText(){
      try {
          boolean result = true;
          if (Statics.textFieldId != null) {
          MHelper.SendString(RemoteService.socket, "text " + Statics.textFieldId);
          int fieldId = MHelper.RecvDWord(RemoteService.socket);
          if (fieldId > 0) {
              // Keeps the field id the box reports, then sends the text as a second string.
              Statics.textFieldId = String.valueOf(fieldId);
              MHelper.SendString(RemoteService.socket, Statics.textToSend);
              byte testSnd = MHelper.RecvByte(RemoteService.socket);
              if (testSnd != (byte) 0xAA) {
                  result = false;
              } else {
                          // After the 0xAA acknowledgement, receivedText matches what was sent, so
                          // getText can recognise the box echoing it back.
                          Statics.receivedText = Statics.textToSend;
                  }
              } else {
                  Statics.textFieldId = null;
              }
          }
          return result;
      } catch (Exception e) {
          Util.log("doInBackground -> sendText: " + e.toString());
          return false;
      }
    }

    /**
     * Sends "chan <id>:<time>", with id 0 while watching VOD. The byte 0xAA confirms the switch,
     * the byte -1 means it was refused, and any other byte fails. A null current channel returns
     * true without sending.
     */
    private boolean switchChannel(){
        boolean result = true;
        ChannelUnit cu = CurrentState.getChannel();
        if(cu != null){
          String stime;
          try {
            // onProgressUpdate may set switchedEPG after an earlier switch ended, so it is
            // cleared before this switch publishes.
            Statics.switchedEPG = false;
            stime = MHelper.MTimeToString(cu.getTime());
            if (Statics.watchingVOD) {
              MHelper.SendString(RemoteService.socket, "chan " + 0 + ":" + stime);
            } else {
              MHelper.SendString(RemoteService.socket, "chan " + cu.getId() + ":" + stime);
            }
            byte commCode = MHelper.RecvByte(RemoteService.socket);
            if (commCode == (byte) 0xAA) {
              canNotSwitch = false;
              ChannelAdapter.setSelectedID(cu.getId());
              // The EPG index is published only when the channel does not need an EPG load.
              // Otherwise the progress carries no values.
              if (!cu.isLoadEPG()) {
                publishProgress(cu.getEpgIndex());
              } else {
                publishProgress();
              }
                // A channel time of 0 means live, so the state time becomes now.
                if(cu.getTime() == 0){
                      Statics.playingLive = true;
                    CurrentState.setTime(MHelper.GetTimeNow64());
                }else{
                  // Skipped when onProgressUpdate already set the time from the EPG. Otherwise the
                  // state time is the channel time plus one second, converted through
                  // milliseconds.
                  if (!Statics.switchedEPG) {
                      Statics.playingLive = false;
                    long realTime = MHelper.GetDateTime64(cu.getTime());
                    long myTime = MHelper.GetTime64Date(new Date(realTime + 1000));
                    CurrentState.setTime(myTime);
                    }
                }
            } else if (commCode == -1) {
              canNotSwitch = true;

              // A refused switch restores VOD mode when Statics.revertWatchingVOD asks for it,
              // then reverts the channel.
              if (Statics.revertWatchingVOD) {
                Statics.revertWatchingVOD = false;
                Statics.watchingVOD = true;
              }

              CurrentState.revertChannel();
            } else {
              throw new Exception("Error");
            }
          } catch (SocketException ex) {
            socketException = true;
          } catch (Exception ex) {
            Util.log("Exception -> switchChannel: " + ex.toString());
            result = false;
          } finally {
            // Cleared on every path, so the next switch starts without it.
            Statics.switchedEPG = false;
          }
        }
        return result;
    }
    
    /**
     * The "info 0" reply fields must be read in this order: DWord user id, mute flag, QWord time,
     * DWord mode, DWord channel id, DWord logical id, message string, and later a DWord focused
     * field id. Text and profile exchanges follow only when they are needed.
     */
    private boolean loadCurrentInfo(){
        try {
          Util.log("loadCurrentInfo");
          MHelper.SendString(RemoteService.socket, "info 0");

          userID = MHelper.RecvDWord(RemoteService.socket);
          CurrentState.setMute(MHelper.RecvBool(RemoteService.socket));
          long time = MHelper.RecvQWord(RemoteService.socket);
          // The reply time is also kept as the VOD time.
          Statics.vodTime = time;

          long chnMode = MHelper.RecvDWord(RemoteService.socket);

          ChannelUnit cu = new ChannelUnit();

          int ChannelID = MHelper.RecvDWord(RemoteService.socket);
          // Channel ids above 100000000 are treated as VOD, and cu keeps its default id.
          if (ChannelID > 100000000) {
            Statics.watchingVOD = true;
          } else {
            Statics.watchingVOD = false;
            cu.setId(ChannelID);
          }

          int LogicalID = MHelper.RecvDWord(RemoteService.socket);
          cu.setLid(LogicalID);

          stbMsg = MHelper.RecvString(RemoteService.socket);
          
          if(("").equals(stbMsg)){
            stbMsg = null;
          }

          // The list entry with the same id replaces the new unit, so its flags and name are kept.
          // Its time is then overwritten below.
          List<ChannelUnit> channels = Channels.getChannelList();
          if (channels != null) {
            Iterator<ChannelUnit> iterator = channels.iterator();
            while (iterator.hasNext()) {
              ChannelUnit next = iterator.next();
              if (next != null && next.getId() == cu.getId()) {
                cu = next;
                break;
              }
            }
          }

          long chTime = time;
          // mode 7 means live playback
          if (chnMode == MHelper.HSC_PLAY_LIVE) {
            chTime = 0;
          }
          
          cu.setTime(chTime);

          // In VOD the state time is now. With no current channel, a placeholder with id -1 and an
          // empty name is stored, which the channel post steps later replace.
          if (Statics.watchingVOD) {
            CurrentState.setTime(MHelper.GetTimeNow64());
            ChannelUnit current = CurrentState.getChannel();
            if (current == null) {
              cu.setName("");
              cu.setTime(MHelper.GetTimeNow64());
              cu.setId(-1);
              CurrentState.setChannel(cu);
            } else {
              current.setTime(MHelper.GetTimeNow64());
            }
          } else {
            CurrentState.setTime(time);
              CurrentState.setChannel(cu);
          }

          int focusedId = MHelper.RecvDWord(RemoteService.socket);
          // A focused field above zero fetches its text and enables the keyboard button. Otherwise
          // all text state is reset.
          if (focusedId > 0) {
            getText();
            Statics.isButtonKeyboardEnabled = true;
          } else {
            isSameText = false;
            Statics.receivedText = null;
            Statics.textFieldId = null;
            Statics.isButtonKeyboardEnabled = false;
            Statics.isKeyboardClosedByUser = false;
          }
          // The profile is fetched only for a logged-in user whose id differs from the stored one.
          if(userID != 0){
              if (userID != CurrentState.getUserId()) {
                getUserProfile();
          }
        }
        }catch (SocketException ex) {
            // The method still returns true here, and recovery runs from onPostExecute.
            socketException = true;
        } catch (Exception e) {
          Util.log("Exception -> loadCurrentInfo: " + e.toString());
            return false;
      }

        return true;
    }
    /**
     * Sends "text get" and reads a DWord field id, plus a string only when the id is above zero. A
     * new field id adopts the box's text and clears the user-closed flag.
     */
    private void getText(){
        try {
          MHelper.SendString(RemoteService.socket, "text get");
          int fieldId = MHelper.RecvDWord(RemoteService.socket);
            if (fieldId > 0) {
              String tmpStr = MHelper.RecvString(RemoteService.socket);
              String strId = String.valueOf(fieldId);
            if (Statics.textFieldId == null || !Statics.textFieldId.equals(strId)) {
                Statics.textFieldId = strId;
                  Statics.textToSend = tmpStr;
                  Statics.receivedText = Statics.textToSend;
                  Statics.isKeyboardClosedByUser = false;
              } else {
                // Same field: equal text sets isSameText. Different text is adopted only while
                // sendTextHandler has no message 0 pending; otherwise the local text stays.
                if (Statics.receivedText.equals(tmpStr)) {
                    isSameText = true;
            } else {
                  boolean hasMessages = Constants.sendTextHandler.hasMessages(0);
                  if (!hasMessages) {
                    Statics.textToSend = tmpStr;
                    Statics.receivedText = Statics.textToSend;
                isSameText = false;
              }
            }
              }

          }
        } catch (SocketException ex) {
            socketException = true;
        }
        catch (Exception e) {
          Util.log("getText " + e.toString());
    }
    }
    
    /**
     * Uses the loader's channel, or the current channel when none is set. Sends "epg <id>:<date>"
     * and reads a word count, then for each program: DWord id, QWord start, DWord length in
     * minutes, name, description. A null channel returns true without sending.
     */
    private boolean loadEPG(){
        List<ProgramUnit> EPGList = EPG.getEPGList();
        try {
          ChannelUnit epgChannel = EPGLoaderData.getChannel();

          ChannelUnit cu = CurrentState.getChannel();
          if(epgChannel == null){
            epgChannel = cu;
          }
          
          if(epgChannel != null){
                // The state time is read once, before the loop, and used to mark the current row.
                long curremtTime = CurrentState.getTime();
            MHelper.SendString(RemoteService.socket, "epg " + epgChannel.getId() + ":" + EPGLoaderData.getDate());
            EPGList.clear();
            // The empty progress clears the adapter before the first row is published.
            publishProgress();

                EPG epgClass = EPG.getInstance();
                ProgramAdapter epgAdapter = null;
                if (epgClass != null) {
                    epgAdapter = epgClass.getAdapter();
                }

            int listSize = MHelper.RecvWord(RemoteService.socket);
            for (int i = 0; i < listSize; i++) {
              ProgramUnit epg = new ProgramUnit();
              epg.setId(MHelper.RecvDWord(RemoteService.socket));
                    long tmpBeg = MHelper.RecvQWord(RemoteService.socket);
                    epg.setBeg(tmpBeg);
                    if(i != 0){
                        ProgramUnit tmpEpg = EPGList.get(i-1);
                        long tmpEnd = tmpEpg.getEnd();
                        // Example: if the previous end is E and this start is E+1000, the previous
                        // end becomes E+1000. Overlaps give a negative gap and are cut the same
                        // way. Gaps of 50000000 raw units or more stay open.
                        if(tmpBeg - tmpEnd < 50000000){
                            tmpEpg.setEnd(tmpBeg);
                        }
                    }
              
              epg.setLength(MHelper.RecvDWord(RemoteService.socket));
              epg.setName(MHelper.RecvString(RemoteService.socket));
              epg.setDescr(MHelper.RecvString(RemoteService.socket));
              epg.setEnd(MHelper.timeShift64(epg.getBeg(), Calendar.MINUTE, epg.getLength()));
                    // On the current channel, the program covering the state time becomes the
                    // adapter's current row. During live playback the mark is -1.
                    if (epgChannel.getId() == cu.getId() && curremtTime >= tmpBeg && curremtTime <= epg.getEnd()) {
                        if (Statics.playingLive) {
                            epgAdapter.setCurrentEPGPos(-1);
                        } else {
                          epgAdapter.setCurrentEPGPos(i);
                        }

                    }
              epg.setChannelId(epgChannel.getId());
              EPGList.add(epg);
              publishProgress(i);
            }
                return true;
                }
        } catch (Exception ex) {
          Util.log("loadEPG: " + ex.toString());
          return false;
        }
        return true;
    }
    
    /**
     * Fetches the EPG for the day of the state time and records that time as epgDate, which
     * checkEPGState compares. Uses the same record layout as loadEPG. A null current channel
     * returns true.
     */
    private boolean loadCurrentEPG(){

      try {
        ChannelUnit cu = CurrentState.getChannel();
        if (cu != null) {
          String date = ":" + EPGLoaderData.genEPGDate(CurrentState.getTime());
          MHelper.SendString(RemoteService.socket, "epg " + cu.getId() + date);

          int listSize = MHelper.RecvWord(RemoteService.socket);
          CurrentState.setEpgDate(CurrentState.getTime());

            List<ProgramUnit> EPGList = CurrentState.getEPGList();
            if (EPGList == null) {
                EPGList = new ArrayList<ProgramUnit>(listSize);
          }
            EPGList.clear();

          for (int i = 0; i < listSize; i++) {
            ProgramUnit epg = new ProgramUnit();
            int id = MHelper.RecvDWord(RemoteService.socket);
            epg.setId(id);
            long beg = MHelper.RecvQWord(RemoteService.socket);
            epg.setBeg(beg);
            int len = MHelper.RecvDWord(RemoteService.socket);
            epg.setLength(len);
            String name = MHelper.RecvString(RemoteService.socket);
            epg.setName(name);
            String desc = MHelper.RecvString(RemoteService.socket);
            epg.setDescr(desc);
            long end = MHelper.timeShift64(beg, Calendar.MINUTE, len);
            epg.setEnd(end);
            epg.setChannelId(cu.getId());
            // the program running at the current time becomes the current EPG
            long curremtTime = CurrentState.getTime();
            // Both ends are inclusive, so when one program ends exactly where the next starts, the
            // later program wins.
            if (curremtTime >= beg && curremtTime <= end) {
              CurrentState.setEPG(epg);
            }

              EPGList.add(epg);
          }
          return true;
        }
      } catch (Exception ex) {
        Util.log("loadCurrentEPG: " + ex.toString());
        return false;
      }
      return true;
    }
    
    /**
     * Ensures a channel list, then requests a search session for the comma-joined channel ids.
     * Example: ids 5 and 12 give "5,12". An empty list after loading, or any HTTP or JSON error,
     * returns false.
     */
    private boolean loadSearchId() {
      boolean result = false;
      List<ChannelUnit> channels = Channels.getChannelList();
      if (channels == null) {
        // The list is set before loadChannels runs, because loadChannels returns at once on a null
        // list. Its progress calls arrive under LOAD_SEARCH_ID, which onProgressUpdate does not
        // handle, so no rows are shown.
        channels = new ArrayList<ChannelUnit>();
        Channels.setChannelList(channels);
        loadChannels();
        channels = Channels.getChannelList();
        if (channels.size() == 0) {
          return result;
      }
      } else if (channels.size() == 0) {
        loadChannels();
        channels = Channels.getChannelList();
        if (channels.size() == 0) {
          return result;
        }
      }
      String chids = "";
      for (ChannelUnit ch : channels) {
        chids += ch.getId() + ",";
      }
      // Removes the trailing comma; the list is known to be non-empty here.
      chids = chids.substring(0, chids.length() - 1);
      JSONObject json;
      try {
        String res = MHelper.GetStringFromUrl(Statics.SEARCH_ID_URL + chids);
        json = new JSONObject(res);
        String sessionId = json.getString("sessionId");
        CurrentState.setSearchId(sessionId);
        result = true;
        } catch (Exception e) {
      }
      return result;
    }

    /**
     * Asks the search service for one more result than the configured quantity. Example: with cnt
     * 10, 11 are requested. If 11 arrive, the first 10 are shown plus an empty unit as the more
     * row. Fewer are all shown, and none on a new search give a "Failed" row.
     */
    private boolean search() {
      boolean result = false;
      try {
        List<ChannelUnit> channels = Channels.getChannelList();
        if (channels == null){
          return false;
        }
        List<SearchUnit> searchList = Search.getData();
          if (searchList == null) {
              searchList = new ArrayList<SearchUnit>();
              Search.setData(searchList);
          }
        
          // Empty text clears the results and counts as success without any request.
          if(Statics.searchText.equals("")){
              searchList.clear();
          publishProgress();
        result = true;
              return result;
          }
        
        String lang;
        // STBLang 1 selects "ge"; any other value selects "en".
        if(Statics.STBLang == 1){
          lang = "ge";
        } else {
          lang = "en";
        }
        // Recorded before the request, so ping treats this text as already sent.
        searchText = Statics.searchText;

        String text = Statics.searchText;
        text = URLEncoder.encode(text, "UTF-8");
    	  
      int cnt = Util.getIntFromResById(MainActivity.getInstance(), R.integer.searchQuantity);
      String sUrl;
      // Loading more starts from the current list size and keeps the rows already shown.
      if (Statics.loadingMore) {
        sUrl = Statics.SEARCH_URL + text + "&sessionid=" + CurrentState.getSearchId() + "&from=" + searchList.size() + "&count=" + (cnt+1) + "&lang=" + lang;
      } else {
        sUrl = Statics.SEARCH_URL + text + "&sessionid=" + CurrentState.getSearchId() + "&from=" + 0 + "&count=" + (cnt + 1) + "&lang=" + lang;
      }
        Util.log(sUrl);
        JSONArray jsonArray;    
        try {
          String res = MHelper.GetStringFromUrl(sUrl);
          jsonArray = new JSONArray(res);
      } catch (Exception e) {
        Statics.loadingMore = false;
          return result;
        }
        
      if (!Statics.loadingMore) {
          searchList.clear();
      }
        
        int arrLen = jsonArray.length();
      final int TOTAL = (arrLen > cnt) ? cnt : arrLen;
      for (int i = 0; i < TOTAL; i++) {
          JSONObject jsonObject = (JSONObject) jsonArray.get(i);
          String type = jsonObject.getString("type");

          
          SearchUnit mainUnit = new SearchUnit();
          mainUnit.setType(type);
          
          int id = jsonObject.getInt("id");
          String name = jsonObject.getString("name");
          String coverStr = Statics.SEARCH_COVER_URL + jsonObject.getString("cover");
          Bitmap cover = null;
          // A cover that fails to load leaves a null logo, and the row is still added.
          try {
            InputStream is = new URL(coverStr).openStream();
            cover = BitmapFactory.decodeStream(is);
            is.close();
          } catch (Exception e) {
          }
          
          if("epg".equals(type)){
            ProgramUnit epg = new ProgramUnit();
            int chId = jsonObject.getInt("channelId");
              epg.setChannelId(chId);
              epg.setId(id);
              
              // One start time sets the start. Several are all kept, and the first becomes the
              // start. None gives 0.
              JSONArray stArray = jsonObject.getJSONArray("startTimes");
              if (stArray == null) {
                epg.setBeg(0);
            } else if (stArray.length() == 1) {
                  String dateStr = stArray.getString(0);
                  long dateVal = MHelper.StringToMTime(dateStr);
                  epg.setBeg(dateVal);
              } else if (stArray.length() == 0) {
                epg.setBeg(0);
              } else {
                ArrayList<Long> epgDates = new ArrayList<Long>(stArray.length());
                for (int jj = 0; jj < stArray.length(); jj++) {
                  String f = stArray.getString(jj);
                  long dateVal = MHelper.StringToMTime(f);
                  epgDates.add(dateVal);
          }
                epg.setEpgDates(epgDates);
                epg.setBeg(epgDates.get(0));
              }
            
              epg.setName(name);
              epg.setLogo(cover);
              
            mainUnit.setEpg(epg);
          } else if ("channel".equals(type)) {
            ChannelUnit ch = new ChannelUnit();
            ch.setId(id);
            ch.setName(name);
              ch.setLogo(cover);
              
              mainUnit.setChannel(ch);
            } else {

              VODUnit vod = new VODUnit();
              vod.setId(id);
              vod.setName(name);
              vod.setLogo(cover);
              String country = jsonObject.getString("country");
              vod.setCountry(country);
              String year = jsonObject.getString("year");
              vod.setYear(year);
              int sourceId = jsonObject.getInt("sourceId");
              vod.setSourceId(sourceId);
              
              mainUnit.setVod(vod);
          }
          searchList.add(mainUnit);
          publishProgress();
        }
        if (arrLen > cnt) {
          SearchUnit item = new SearchUnit();
          searchList.add(item);
          publishProgress();
        } else {
          if (searchList.size() == 0 && !Statics.loadingMore) {
            SearchUnit item = new SearchUnit();
            item.setType("Failed");
            searchList.add(item);
            publishProgress();
          }
        }
          result = true;
      } catch (Exception e) {
        // An error while loading more appends an empty unit so the list still shows a row.
        if (Statics.loadingMore) {
          try {
            SearchUnit item = new SearchUnit();
            List<SearchUnit> data = Search.getData();
            if (data != null) {
              data.add(item);
              publishProgress();
            }
          } catch (Exception e1) {
          }
        }
      } finally {
        // Cleared on every path, so the next search is a new one unless the flag is set again.
        Statics.loadingMore = false;
      }
      return result;
    }
    
    /**
     * Requests get-vod.dyn.js for the id in the local or English language. The cover is decoded
     * and stored in vodJson as "logo", and a cover failure is ignored. Success publishes no
     * values, which opens the popup. Failure publishes the two ids, which switches directly, and
     * returns false.
     */
    private Boolean loadVODInfo(int vodId, int sourceId) {

      String lang = Util.isLangLocal() ? "&lang=ge" : "&lang=en";
      String sUrl = Statics.SEARCH_COVER_URL + "get-vod.dyn.js?id=" + vodId + lang;
      try {
        String res = MHelper.GetStringFromUrl(sUrl);
        vodJson = new JSONObject(res);
            String coverStr = Statics.SEARCH_COVER_URL + vodJson.getString("cover");
            Bitmap cover = null;

            InputStream is;
            try {
              is = new URL(coverStr).openStream();
              cover = BitmapFactory.decodeStream(is);
              is.close();
              vodJson.put("logo", cover);
            } catch (Exception e) {
    }

            publishProgress();
      } catch (Exception e) {
        vodJson = null;
        publishProgress(vodId, sourceId);
        return false;
          }
      return true;
  }

    /**
     * Sends "vod <id> <source>". 0xAA publishes progress, which finishes the switch on the UI
     * thread. The byte -1 does nothing and returns true. Other bytes are logged and still return
     * true. Only a SocketException returns false.
     */
    private boolean switchVOD(int vodId, int sourceId) {

      boolean result = true;
      try {
        MHelper.SendString(RemoteService.socket, "vod " + vodId + " " + sourceId);
        byte commCode = MHelper.RecvByte(RemoteService.socket);
        if (commCode == (byte) 0xAA) {
          publishProgress();
        } else if (commCode != -1) {
          throw new Exception("Error");
        }
      } catch (SocketException ex) {
        Util.log("switchVOD : " + ex.toString());
      result = false;
      } catch (Exception e) {
        Util.log("switchVOD : " + e.toString());
      }
      return result;
  }
  
    /**
     * Requires an existing EPG instance and list view. The adapter is cleared only if it exists,
     * and the list is laid out again.
     */
    public static void clearEPGAdapter() {
        EPG epgClass = EPG.getInstance();
        ListView epgs = epgClass.getListView();
        ProgramAdapter epgAdapter = epgClass.getAdapter();
        if (epgAdapter != null) {
            epgAdapter.clear();
        }
        epgs.requestLayout();
    }
  


    /**
     * Puts back the default profile image and an empty name. Errors are only logged.
     */
    public static void clearUserProfile() {
      try {
        Bitmap defaultImg = Util.getBitmapFromResById(MainActivity.getInstance(), R.drawable.img_profile);
                Swipe.setUserIcon(defaultImg);
                Swipe.setUserName("");
      } catch (Exception e) {
        Util.log("clearUserProfile " + e.toString());
            }
    }
    
  /**
   * params[0] is the signal, and the same array is later passed to execute. The task is added to
   * Statics.tasks before the slot checks.
   */
  public static void ping(Integer ... params){
    try {
      ServerTask serverTask = new ServerTask(params[0]);
        if(Statics.tasks != null){
            Statics.tasks.add(serverTask);
        }
        switch (params[0]) {
          // A channel load already in its slot makes ping return, so only one runs at a time.
          case ServerSignal.LOAD_CHANNELS:
              if(channelTask == null){
                  channelTask = serverTask;
              }else{
                  return;
              }
            break;
          case ServerSignal.LOAD_EPG:
              // A newer EPG load cancels an unfinished older one, clears the adapter and the list
              // (or creates the list), and takes the slot.
              if(epgTask == null){
                  epgTask = serverTask;
              }else{
                AsyncTask.Status status = epgTask.getStatus();
                  if(status != Status.FINISHED){
                      epgTask.cancel(true);
                  }
                  clearEPGAdapter();
                  List<ProgramUnit> EPGList = EPG.getEPGList();
                  if(EPGList != null){
                    EPGList.clear();
                  }else{
                    EPGList = new ArrayList<ProgramUnit>();
                    EPG.setEPGList(EPGList);
                  }
                  epgTask = serverTask;
                }
                break;
          case ServerSignal.SEARCH:
              // Loading more skips these checks and the slot. A new search repeating the last sent
              // text is dropped.
              if(!Statics.loadingMore){
                  if(searchText != null){
                    if (searchText.equals(Statics.searchText)) {
                          return;
                      }
                  }
                  if(searchTask == null){
                      searchTask = serverTask;
                  }else{
                      // A different query cancels the running search and shows a fresh empty
                      // adapter. With no search screen, the request is dropped.
                      Search search = Search.getInstance();
                      if(search != null){
                        AsyncTask.Status status = searchTask.getStatus();
                          if(status != Status.FINISHED){
                              searchTask.cancel(true);
                          }
                          List<SearchUnit> data = Search.getData();
                          if(data != null){
                              data.clear();
                          }else{
                              Search.setData(new ArrayList<SearchUnit>());
                      }
                          SearchAdapter adapter = new SearchAdapter(Search.getData());
                          search.setAdapter(adapter);
                          searchTask = serverTask;
                      }else{
                          return;
                      }
                  }

              }
              
              break;
  
          default:
              break;
      }

      // execute uses AsyncTask's default serial executor, so tasks run one after another and their
      // socket exchanges do not overlap.
      serverTask.execute(params);

    } catch (Exception e) {
      // Any failure while creating or starting the task is only logged.
      Util.log("ServerTask -> ping : " + e.toString());
    }
    
  }

}
