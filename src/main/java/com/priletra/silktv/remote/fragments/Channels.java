/*
 * Shows the channel list in a fragment and turns list taps and a time-seek popup into
 * channel-switch requests sent to the server. Most state is static: the last created fragment, a
 * full channel list and a second visible list, with CurrentState.isAllChanns() choosing which one
 * is shown. Other code reaches this state through the static methods, most of which check that a
 * fragment exists first. Loading works by installing an empty adapter and pinging LOAD_CHANNELS,
 * and checkAdapterData later swaps in a filled adapter. A switch stores the time on the channel,
 * makes it current and pings SWITCH_CHANNEL.
 */
package com.priletra.silktv.remote.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.adapters.ChannelAdapter;
import com.priletra.silktv.remote.adapters.ProgramAdapter;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Channels extends Fragment implements AdapterView.OnItemClickListener {

	public ListView getListView() {
		return listView;
	}

	private ListView listView;
	private EPG EPGClass;
	private View mainLayout;

	/**
	 * Assigned in onCreateView to the most recently created fragment, and read by the static
	 * helpers below.
	 */
	private static Channels instance;
	/**
	 * The lists are static, so loaded channels outlive a recreated fragment. initChannelList
	 * creates both on its first run.
	 */
	private static List<ChannelUnit> channelList;
	private static List<ChannelUnit> visChannelList;

	public static List<ChannelUnit> getVisChannelList() {
		return visChannelList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		instance = this;
		mainLayout = inflater.inflate(R.layout.channels, container, false);

		initListView();
		
		TextView goToTime = (TextView) mainLayout.findViewById(R.id.goToTime);
		Util.setFont(goToTime, getActivity(), 1);
		goToTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while sharing. Otherwise it raises the goToTime flag and, only when
				// MainActivity exists, shows the connecting overlay on top and posts info.
				if (Statics.sharing) {
                    return;
                }
                Statics.goToTime = true;
				MainActivity mainActivity = MainActivity.getInstance();

				if (mainActivity != null) {
					if (mainActivity.getConnecting() != null) {
						mainActivity.getConnecting().setVisibility(View.VISIBLE);
						mainActivity.getConnecting().bringToFront();
					}
					Statics.postInfo(true);
				}
						
			}
		});
		
		// EPG setup failures are discarded so the channel list still appears. EPGClass stays null
		// only if the constructor itself throws.
		try	{
			EPGClass = new EPG();
			EPGClass.initListView(mainLayout, getActivity());
		} catch (Exception e) {	}
		
		return mainLayout;
	}
	
	/**
	 * Replaces the adapter only when its item count differs from the list chosen by isAllChanns.
	 * For example, an empty adapter against 120 loaded channels gets a new adapter over those 120,
	 * and the list scrolls to the current channel. Equal counts keep the old adapter even if the
	 * items differ. Exceptions are logged, not rethrown.
	 */
	public static void checkAdapterData() {
		try	{
			if (instance != null && instance.listView != null) {
				ChannelAdapter ad = (ChannelAdapter)instance.listView.getAdapter();
			
				if (CurrentState.isAllChanns())	{
					if (ad.getsize() != channelList.size()) {
						instance.listView.setAdapter(new ChannelAdapter(instance.getActivity(), channelList));
						ad.notifyDataSetChanged();
						instance.listView.requestLayout();
						instance.scrollToCurrentChan();
					}
				}else{
					if (ad.getsize() != visChannelList.size()) {
						instance.listView.setAdapter(new ChannelAdapter(instance.getActivity(), visChannelList));
						ad.notifyDataSetChanged();
						instance.listView.requestLayout();
						instance.scrollToCurrentChan();
					}
				}
			}
		} catch (Exception e) {
			Util.log("checkAdapterData: " + e.toString());
		}
	}
		
	public static Channels getInstance(){
		return instance;
	} 
	
	public static List<ChannelUnit> getChannelList() {
		return channelList;
	}

	public static void setChannelList(List<ChannelUnit> channelList) {
		Channels.channelList = channelList;
	}
	

	public static void initEPGTitle() {
		if (instance.EPGClass != null)
			instance.EPGClass.initEPGTitle(instance.mainLayout);	
	} 
	
	public static void setEPGDate(long epgTime) {
		if (instance != null)
			EPG.setEPGDate(epgTime, instance.mainLayout);			
	}
	
	public static void wait(boolean enable) {
		if (instance != null)
			Util.wait(enable, instance.mainLayout, R.id.channelsProgress);
	}

	/**
	 * Only notifies the existing adapter and relays out. Unlike checkAdapterData, it never
	 * switches to the other list.
	 */
	public static void refresh() {
		if (instance != null) {
			ListView lView = instance.listView;
			if (lView != null) {
				ChannelAdapter ad = (ChannelAdapter)lView.getAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
					lView.requestLayout();
				}
			}
		}
	}
	
	private void initListView() {
		listView = (ListView) mainLayout.findViewById(R.id.listChans);
		listView.setOnItemClickListener(this);
		initChannelList();
	}

    @Override
    public void onResume() {
        super.onResume();
    }
	
	/**
	 * Three cases. On the first run it creates both lists, shows an empty adapter and requests
	 * channels. If the list exists but is empty, it only requests. If the list is filled, its
	 * items are copied into a new adapter at once, so a recreated fragment shows channels without
	 * a server round trip.
	 */
	private void initChannelList()	{
					
		if (channelList == null) {
			channelList = new ArrayList<>();
			visChannelList = new ArrayList<>();
			listView.setAdapter(new ChannelAdapter(getActivity(), new ArrayList<ChannelUnit>()));
			onRefresh();
			} else {
				if (channelList.size() == 0)
					onRefresh();
				else{
					ChannelAdapter dataAdapter = new ChannelAdapter(getActivity(), new ArrayList<ChannelUnit>());
					listView.setAdapter(dataAdapter);
					dataAdapter.clear();
					dataAdapter.addAll(CurrentState.isAllChanns() ? channelList : visChannelList);
					dataAdapter.notifyDataSetChanged();
					listView.requestLayout();
				}
			}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Picking a channel during VOD leaves VOD mode and records that in revertWatchingVOD.
		if (Statics.watchingVOD) {
			Statics.watchingVOD = false;
			Statics.revertWatchingVOD = true;
		}
		// A time of 0 is passed for a plain tap.
		switchChan((ChannelUnit) parent.getItemAtPosition(position), 0);
	}

	public static void switchChan(ChannelUnit chan, long epgTime) {
		switchChan(chan, epgTime, true);
	}

	public static void switchChan(ChannelUnit chan, long epgTime, boolean loadEPG) {

		if (chan == null) {
            return;
        }
		// saveChannel is called while the old channel is still current, before setChannel replaces
		// it.
		chan.setTime(epgTime);
		
		CurrentState.saveChannel();
		CurrentState.setChannel(chan);
		chan.setLoadEPG(loadEPG);
		
		// The EPG adapter's current position is reset to -1 before the switch request is sent.
		EPG epg = EPG.getInstance();
		if (epg != null) {
			ProgramAdapter pa = epg.getAdapter();
			if (pa != null)
				pa.setCurrentEPGPos(-1);
		}

		ServerTask.ping(ServerSignal.SWITCH_CHANNEL);
	}

	/**
	 * Replaces any open global popup with a seek dialog prefilled from the VOD position or the
	 * current channel time. The date picker is hidden in VOD mode.
	 */
	public void showTimePopup() {
        MainActivity.hideProgressBar();
        final FragmentActivity activity = getActivity();
		if (activity == null ) {
            return;
        }
		Util.clearDialog(Statics.globalPopup);
		Statics.globalPopup = Util.create(activity, false, false, true,
				R.layout.view_seek);

		final TimePicker mainTimePicker = (TimePicker) Statics.globalPopup.findViewById(R.id.seekTime);
		mainTimePicker.setIs24HourView(true);
		final DatePicker mainDatePicker = (DatePicker) Statics.globalPopup.findViewById(R.id.datePicker);
		
		if (Statics.watchingVOD){
			mainDatePicker.setVisibility(View.GONE);
		}
		long nTime = Statics.watchingVOD ?
				Statics.vodTime : CurrentState.getTime();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			setTymeToTimePickerNewStyle(mainTimePicker, MHelper.GetHour64(nTime),
					MHelper.GetMinute64(nTime));
		else
			setTymeToTimePickerOldStyle(mainTimePicker, MHelper.GetHour64(nTime),
					MHelper.GetMinute64(nTime));
		// DatePicker months are zero-based while MHelper months are one-based, hence the -1 here
		// and the +1 when reading back.
		mainDatePicker.init(MHelper.GetYear64(nTime), (MHelper.GetMonth64(nTime) -1), 
                MHelper.GetDay64(nTime),
                new Util.DateChangedListener(activity));
		Util.setup(mainDatePicker, activity);

		Button go = (Button) Statics.globalPopup.findViewById(R.id.btnGoTo);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChannelUnit channel = CurrentState.getChannel();
				if (channel != null) {
					int nHr, nMin;
					TimePicker seekTime = mainTimePicker;
					DatePicker seekDate = mainDatePicker;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
						int timeAr[] = getTimeFromTimePickerNewStile(seekTime);
						nHr = timeAr[0];
						nMin = timeAr[1];
					} else {
						int timeAr[] = getTimeFromTimePickerOldStile(seekTime);
						nHr = timeAr[0];
						nMin = timeAr[1];
					}
					int nDay, nMon, nYear;
					
					// VOD seeks use a fixed date of 2000-01-01, so only the hour and minute
					// matter. For example, picking 01:30 gives 2000-01-01 01:30.
					if (Statics.watchingVOD) {
						nYear = 2000;
						nMon = 1;
						nDay = 1;
					}
					else {
						long nVisibleTime = CurrentState.getTime();
						nDay = MHelper.GetDay64(nVisibleTime);
						nMon = MHelper.GetMonth64(nVisibleTime);
						nYear = MHelper.GetYear64(nVisibleTime);
					}
					
					// A visible date picker overrides the date. In live mode the picked date wins,
					// and the current time's date is only a fallback.
					if (seekDate != null && seekDate.getVisibility() == View.VISIBLE) {
						nDay = seekDate.getDayOfMonth();
						nMon = seekDate.getMonth() + 1;
						nYear = seekDate.getYear();
					}
					
					long nTime = MHelper.GetTime64(nYear, nMon, nDay, nHr, nMin, 0, 0);
					
					switchChan(CurrentState.getChannel(), nTime);
					// A past target stores nTime + 1 as the current time, while a target at or
					// after now is clamped to now. For example, picking tomorrow at 20:00 stores
					// the present time.
					if (nTime < MHelper.GetTimeNow64())
						CurrentState.setTime(1+ nTime);
					else
						CurrentState.setTime(MHelper.GetTimeNow64());
					
					
					EPG.refresh();
					Util.clearDialog(Statics.globalPopup);
				}
			}
		});

		try {
			// A failure to show is logged, and the toast is still cancelled afterwards.
			Statics.globalPopup.show();
		} catch (Exception e) {
			Util.log("showTimePopup " + e.toString());
		}

		try {
			if (Statics.backToast != null)
				Statics.backToast.cancel();
		} catch (Exception e) {	}
	}

	/**
	 * Returns {hour, minute}, or null only for a null picker. If the newer getters throw an
	 * Exception, the legacy getters are used instead.
	 */
	@SuppressLint("NewApi")
    private int[] getTimeFromTimePickerNewStile(TimePicker timePicker){
		int [] time = null;

		try {
			if (timePicker == null)
				return null;
			time = new int[2];

			time[0] = timePicker.getHour();
			time[1] = timePicker.getMinute();

		} catch (Exception e) {
			time = getTimeFromTimePickerOldStile(timePicker);
		}

		return time;
	}

	/**
	 * Any exception yields {0, 0}, which is read as midnight.
	 */
	private int[] getTimeFromTimePickerOldStile(TimePicker timePicker){
		int [] time = null;

		try {
			if (timePicker == null)
				return null;
			time = new int[2];

			time[0] = timePicker.getCurrentHour();
			time[1] = timePicker.getCurrentMinute();

		} catch (Exception e) {
			time = new int[2];
		}

		return time;
	}

	/**
	 * Uses setHour/setMinute, and falls back to the legacy setters if they throw an Exception.
	 */
	@SuppressLint("NewApi")
    private void setTymeToTimePickerNewStyle(TimePicker timePicker, 
			int hour, int minute)	{
		if (timePicker == null) {
            return;
        }
		try {			
			timePicker.setHour(hour);
			timePicker.setMinute(minute);			

		} catch (Exception e) {
			setTymeToTimePickerOldStyle(timePicker, hour, minute);
		}
	}

	/**
	 * With no null check, a null picker throws inside the try, and nothing is set.
	 */
	private void setTymeToTimePickerOldStyle(TimePicker timePicker, 
			int hour, int minute)	{

		try {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);

		} catch (Exception e) {	}
	}

	/**
	 * Empties the visible list at once, then asks the server for channels. It is skipped when
	 * detached or before listView exists.
	 */
	public void onRefresh() {
		
		try	{
			FragmentActivity activity = getActivity();
			if (activity != null && listView != null) {
				listView.setAdapter(new ChannelAdapter(activity, new ArrayList<ChannelUnit>()));
				ServerTask.ping(ServerSignal.LOAD_CHANNELS);
			}
		} catch(Exception e){
		}
	}

	/**
	 * Searches by channel id and selects up to three rows above the match, so the current channel
	 * sits a little below the top. For example, index 10 selects 7, and index 1 selects 0. With no
	 * match, the scroll position is left unchanged.
	 */
	public void scrollToCurrentChan() {

		List<ChannelUnit> tmpList = (CurrentState.isAllChanns()) ? channelList : visChannelList;
	
			if (tmpList == null || tmpList.size() == 0)
				return;		
			
			ChannelUnit cUnit = CurrentState.getChannel();		
			if (cUnit == null || listView == null) {
                return;

            }		
			int id = cUnit.getId();
			for (int i = 0; i < tmpList.size(); ++i) {
				if (id == tmpList.get(i).getId()) {
					if (i - 3 >= 0)
						listView.setSelection(i - 3);
					else if (i - 2 >= 0)
						listView.setSelection(i - 2);
					else if (i - 1 >= 0)
						listView.setSelection(i - 1);
					else listView.setSelection(i);
					break;
				}
			}
		}


	/**
	 * Empties the shared lists in place rather than nulling them, so a later initChannelList takes
	 * its empty-list branch and reloads.
	 */
	public static void clearData() {
		List<ChannelUnit> list = getChannelList();
		if (list != null)
			list.clear();
		list = getVisChannelList();
		if (list != null)
			list.clear();
	}

}
