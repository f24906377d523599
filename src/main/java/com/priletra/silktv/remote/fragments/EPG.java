/*
 * Shows the programme guide for one channel in a list that refreshes on a pull at either edge,
 * with a date header, a strip for the programme now airing and a date-picker dialog. Each way of
 * choosing another day or channel (the dialog, an edge pull, a tap on the strip) first builds a
 * new EPGLoaderData and then calls loadEPG, which pings ServerTask with LOAD_EPG. The static
 * instance and EPGList are shared with other classes through static helpers, and most of those
 * helpers do nothing until initListView has run on a view holding the list. Tapping a programme
 * switches the channel to that programme's start time.
 */
package com.priletra.silktv.remote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.adapters.ProgramAdapter;
import com.priletra.silktv.remote.custom.CustomViewPager;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.EPGLoaderData;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ProgramUnit;
import com.priletra.silktv.remote.util.ScrollPosition;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EPG extends Fragment implements AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener {

    /**
     * Set only in initListView once R.id.listProgs is found; the static helpers reach this
     * fragment's views through it.
     */
    private static EPG instance;
    /**
     * Static, so it outlives fragment instances; initEPGList treats null as the first load and
     * anything else as a cache to refill the adapter from.
     */
    private static List<ProgramUnit> EPGList;
    private ListView listView;
    private ProgramAdapter adapter;
    private View mainLayout;
    private SwipyRefreshLayout refreshLayout;
    private Dialog EPGTimePopup;
    private TextView epgTitle;
    private View currentEPGLayout;
    private TextView currentEPGName;
    private TextView currentEPGTime;

    public EPG() {
    }

    public static void setEPGList(List<ProgramUnit> ePGList) {
        EPGList = ePGList;
    }

    public SwipyRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In landscape no view is inflated and null is returned; initListView is public so another
        // caller can wire a view it inflated itself.
        if (!Util.isLandscapeMode(getActivity())) {
            mainLayout = inflater.inflate(R.layout.epg, container, false);
            initListView(mainLayout, getActivity());
            return mainLayout;
        }
        return null;
    }

    public void initListView(View v, Activity activity) {
        if (v != null) {
            mainLayout = v;
            View date = mainLayout.findViewById(R.id.date);
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEPGTimePopup();
                }
            });
            refreshLayout = (SwipyRefreshLayout) mainLayout.findViewById(R.id.swipyRefreshLayout);
            // Both edges are enabled because onRefresh picks the day shift from the direction of
            // the pull.
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(R.color.COBlue);
            listView = (ListView) mainLayout.findViewById(R.id.listProgs);
            if (listView != null) {
                instance = this;
                listView.setOnItemClickListener(this);
                if (Util.isPortrateMode(MainActivity.getInstance())) {
                    TextView back_to_channels = (TextView) v.findViewById(R.id.back_to_channels);
                    // The back link is kept only on portrait screens that are neither large nor
                    // extra large; on those bigger screens it is hidden.
                    if (!Util.isLarge(MainActivity.getInstance()) && !Util.isXLarge(MainActivity.getInstance())) {
                        back_to_channels.setOnClickListener(new backToChanList());
                        Util.setFont(back_to_channels, getActivity(), 1);
                    } else {
                        back_to_channels.setVisibility(View.GONE);
                    }
                }
                // initEPGList may create a loader for the current channel, so it runs before
                // initEPGTitle, which reads the loader's channel.
                initEPGList(activity);
                initEPGTitle(v);
                initCurrentEPG(v);
                // The loader's time wins; -1 marks it unset and falls back to the current state's
                // time, and when both are -1 the header keeps its layout text.
                long time = EPGLoaderData.getTime();
                if (time != -1) {
                    EPG.setEPGDate(time, v);
                } else {
                    time = CurrentState.getTime();
                    if (time != -1) {
                        EPG.setEPGDate(time, v);
                    }
                }
            }
        }
    }

    private void initCurrentEPG(View v) {
        currentEPGLayout = v.findViewById(R.id.currentEPG);
        currentEPGLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader is built before loadEPG so that the request targets the channel now
                // playing; the new object itself is not kept.
                new EPGLoaderData(CurrentState.getChannel());
                EPG.loadEPG();
            }
        });
        currentEPGName = (TextView) v.findViewById(R.id.currentEPGTitle);
        currentEPGTime = (TextView) v.findViewById(R.id.currentEPGTime);
        setCurrentEPG(CurrentState.getEPG());
    }

    /**
     * Clears the stored programme as well, so later readers of CurrentState see none.
     */
    public static void hideCurrentEPG() {
        if (instance != null && instance.currentEPGLayout != null) {
            instance.currentEPGLayout.setVisibility(View.GONE);
            CurrentState.setEPG(null);
        }
    }

    public static void setCurrentEPG(ProgramUnit currentEPG) {
        // Skipped for a null programme, while VOD is playing, or before initListView has run; the
        // start time is shown as HH:MM, for example hour 9 and minute 5 give "09:05".
        if (instance != null && currentEPG != null && !Statics.watchingVOD) {
            CurrentState.setEPG(currentEPG);
            instance.currentEPGLayout.setVisibility(View.VISIBLE);
            instance.currentEPGName.setText(currentEPG.getName());
            String time = String.format(Locale.getDefault(), "%02d:%02d", MHelper.GetHour64(currentEPG.getBeg()), MHelper.GetMinute64(currentEPG.getBeg()));
            instance.currentEPGTime.setText(time);
        }
    }

    public ListView getListView() {
        return listView;
    }

    public static List<ProgramUnit> getEPGList() {
        return EPGList;
    }

    public void initEPGTitle(View v) {
        // With no loader channel yet, a loader is created from the current channel so that later
        // loads use it; tapping the title goes back to the channel list.
        ChannelUnit channel = EPGLoaderData.getChannel();
        if (channel == null) {
            channel = CurrentState.getChannel();
            new EPGLoaderData(channel);
        }
        if (channel != null) {
            if (v == null) {
                v = mainLayout;
            }
            if (v != null) {
                epgTitle = (TextView) v.findViewById(R.id.epgTitle);
                if (epgTitle != null) {
                    String name = channel.getName();
                    if (name != null) {
                        epgTitle.setText(name);
                        epgTitle.setOnClickListener(new backToChanList());
                    }
                }
            }
        }
    }


    public ProgramAdapter getAdapter() {
        return adapter;
    }


    private void initEPGList(Activity activity) {
        // First run: empty list and adapter, a loader for the current channel and time, and a load
        // only when connected; later runs build a fresh adapter filled from the cached EPGList.
        if (EPGList == null) {
            EPGList = new ArrayList<>();
            adapter = new ProgramAdapter(activity, new ArrayList<ProgramUnit>());
            listView.setAdapter(adapter);
            new EPGLoaderData(CurrentState.getChannel(), CurrentState.getTime());
            if (CurrentState.isConnected()) {
                loadEPG();
            }
        } else {
            adapter = new ProgramAdapter(activity, new ArrayList<ProgramUnit>());
            listView.setAdapter(adapter);
            adapter.clear();
            adapter.addAll(EPGList);
            adapter.notifyDataSetChanged();
            listView.requestLayout();
        }

    }

    public static void loadEPG() {
        ServerTask.ping(ServerSignal.LOAD_EPG);
    }

    public static EPG getInstance() {
        return instance;
    }

    /**
     * Shows or hides the R.id.epgProgress indicator inside this fragment's layout; does nothing
     * before an instance exists.
     */
    public static void wait(boolean wait) {
        if (instance != null) {
            Util.wait(wait, instance.mainLayout, R.id.epgProgress);
        }
    }

    /**
     * A null view means this fragment's own layout; when the fragment is detached the activity is
     * taken from the Channels fragment, and the language preference value 1 (also the default)
     * selects the Georgian date format.
     */
    public static void setEPGDate(long time, View activityView) {
        View v;
        if (activityView == null) {
            v = instance.mainLayout;
        } else {
            v = activityView;
        }
        if (v != null) {
            Activity activity = instance.getActivity();
            if (activity == null) {
                Channels channelsClass = Channels.getInstance();
                if (channelsClass != null) {
                    activity = channelsClass.getActivity();
                }
            }
            int lang = CurrentState.getIntFromPref(Keys.Prefs.APP_LANGUAGE, 1);
            boolean isGeorgian = lang == 1;
            String appTitle = Util.getEPGDate(activity, time, isGeorgian, Util.isNormal(activity));
            TextView dateProgHeader = (TextView) v.findViewById(R.id.date);
            dateProgHeader.setText(appTitle);
        }
    }

    public static void refresh() {
        if (instance != null && instance.listView != null && instance.adapter != null) {
            instance.adapter.notifyDataSetChanged();
            instance.listView.requestLayout();
        }
    }

    /**
     * Nothing happens while the adapter is empty; the last case uses the size of EPGList, not the
     * adapter's count, and the scroll case is posted so that it runs after the list has laid out.
     */
    public void scrollEPGView() {
        if (adapter != null) {
            int count = adapter.getCount();
            if (count > 0) {
                refresh();
                // 0 = top, 1 = bottom, 2 = around the current programme
                switch (EPGLoaderData.getScrollPosition()) {
                    case ScrollPosition.first: {
                        listView.setSelection(0);
                        break;
                    }
                    case ScrollPosition.last: {
                        if (EPGList != null) {
                            listView.setSelection(EPGList.size() - 1);
                        }
                        break;
                    }
                    case ScrollPosition.scroll: {
                        listView.clearFocus();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                scroollEPGListView();
                            }
                        };
                        listView.post(runnable);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Places the selection two rows above the current programme so that earlier entries stay
     * visible, clamped at the top: position 7 selects 5, position 1 selects 1.
     */
    private void scroollEPGListView() {
        if (adapter != null) {
            int currentEPGPos = adapter.getCurrentEPGPos();
            // With no current position the leading run of programmes already past is counted,
            // stopping at the first one not past: five past gives k = 5 and selection 3, one past
            // gives selection 1.
            if (currentEPGPos == -1) {
                int k = 0;
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    ProgramUnit programUnit = adapter.getItem(i);
                    if (programUnit.isPastNow()) {
                        k++;
                    } else {
                        break;
                    }
                }
                if (k >= 2) {
                    listView.setSelection(k - 2);
                } else {
                    listView.setSelection(k);
                }
            } else {
                if(currentEPGPos<2){
                    listView.setSelection(currentEPGPos);
                }else {
                    listView.setSelection(currentEPGPos - 2);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Choosing a guide entry ends VOD playback and sets the revert flag so that this change
        // can be recognised later.
        if (Statics.watchingVOD) {
            Statics.watchingVOD = false;
            Statics.revertWatchingVOD = true;
        }
        ProgramUnit prog = (ProgramUnit) adapterView.getItemAtPosition(pos);
        // The tapped item is found in EPGList by equality (-1 if absent) and stored on the
        // loader's channel before the switch to that programme's start time.
        int epgIndex = EPGList.indexOf(prog);
        ChannelUnit channel = EPGLoaderData.getChannel();
        channel.setEpgIndex(epgIndex);
        Channels.switchChan(channel, prog.getBeg(), false);
    }


    /**
     * Moves the pager to page 1 and then scrolls the channel list to the channel now playing; each
     * step is skipped when its object is missing.
     */
    private class backToChanList implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MainActivity mainactivity = MainActivity.getInstance();
            if (mainactivity != null) {
                CustomViewPager viewPager = mainactivity.getViewPager();
                if (viewPager != null) {
                    viewPager.setCurrentItem(1);
                }
                Channels channels = Channels.getInstance();
                if (channels != null) {
                    channels.scrollToCurrentChan();
                }
            }
        }
    }

    private void showEPGTimePopup() {
        // Any earlier dialog is cleared first, so only one date popup exists at a time.
        Util.clearDialog(EPGTimePopup);
        final MainActivity activity = MainActivity.getInstance();
        EPGTimePopup = Util.create(activity, false, false, true, R.layout.epg_time_view);
        View epgGoTo = EPGTimePopup.findViewById(R.id.epgGoTo);
        final DatePicker date = (DatePicker) EPGTimePopup.findViewById(R.id.epgDatePicker);
        long time = EPGLoaderData.getTime();
        if (time == -1) {
            time = CurrentState.getTime();
        }
        // DatePicker months are zero-based, so the loader's month 5 opens as picker month 4, and
        // the go-to handler adds the one back.
        date.init(MHelper.GetYear64(time), MHelper.GetMonth64(time) - 1, MHelper.GetDay64(time), new Util.DateChangedListener(activity));
        Util.setup(date, activity);
        epgGoTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day = 0;
                int month = 0;
                int year = 0;
                if (date != null) {
                    day = date.getDayOfMonth();
                    month = date.getMonth() + 1;
                    year = date.getYear();
                }
                // A new loader for the chosen day is built before the load; zeros would be passed
                // only if the picker were missing.
                new EPGLoaderData(year, month, day);
                EPG.loadEPG();
                Util.clearDialog(EPGTimePopup);
            }
        });
        // A failure to show the dialog is logged rather than thrown; the back-button toast is then
        // cancelled, and any error from that is ignored.
        try {
            EPGTimePopup.show();
        } catch (Exception e) {
            Util.log("showEPGTimePopup :" + e.toString());
        }
        try {
            if (Statics.backToast != null) {
                Statics.backToast.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
        ChannelUnit channel = EPGLoaderData.getChannel();
        // Falls back to the current channel and does nothing when neither source has one.
        if (channel == null) {
            channel = CurrentState.getChannel();
        }
        if (channel != null) {
            // pulling at the top goes back and lands at the bottom, pulling at the bottom goes forward and lands at the top
            int pos = ScrollPosition.last;
            int days = -1;
            if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.BOTTOM) {
                pos = ScrollPosition.first;
                days = 1;
            }
            // The loader time is shifted by days = -1 for any pull other than BOTTOM, so only a
            // bottom pull moves forward; the new loader and scroll position must be set before
            // loadEPG runs. An unset loader time (-1) loads today ("0"), so today is shifted.
            long time = EPGLoaderData.getTime();
            if (time == -1) {
                time = MHelper.GetTimeNow64();
            }
            // Shifts by one calendar day: loader time on the 10th with a top pull gives the 9th
            // and lands on the last row, while a bottom pull gives the 11th and lands on the
            // first.
            long newTime = MHelper.timeShift64(time, Calendar.DAY_OF_MONTH, days);
            EPGLoaderData.setScrollPosition(pos);
            new EPGLoaderData(newTime);
            EPG.loadEPG();
        }
    }
}
