/*
 * Shows search results of three kinds (programs, channels and VOD items) plus two special rows: a
 * load-more row for a unit with a null type, and a disabled search-failed row for any other
 * unknown type. Binding builds a name, a logo and a detail line for each kind. Tapping a row acts
 * on its kind. Load more drops the last row, refreshes the search, sets Statics.loadingMore and
 * re-runs the Search activity's click handler. A program switches to its channel at its start
 * time, or opens a popup listing its air dates through EPGSearchResAd when it has several. A
 * channel switches at time 0. A VOD item sends a server ping whose signal depends on its source
 * id. Program and channel taps first leave VOD mode and flag it for revert.
 */
package com.priletra.silktv.remote.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.Search;
import com.priletra.silktv.remote.custom.CustomRecyclerLayout;
import com.priletra.silktv.remote.custom.CustomRecyclerView;
import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ProgramUnit;
import com.priletra.silktv.remote.util.SearchUnit;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;
import com.priletra.silktv.remote.util.VODUnit;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy; load more removes its last element directly.
     */
    private List<SearchUnit> data;

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView pic;
        private TextView name;
        private TextView other;

        public ViewHolder(View view) {

            super(view);

            pic = (ImageView) view.findViewById(R.id.mainSearchImage);
            name = (TextView) view.findViewById(R.id.mainSearchName);
            other = (TextView) view.findViewById(R.id.mainSearchOther);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The disconnection check runs before anything else, so no branch acts while the
            // search screen reports being disconnected.
            if (Search.disconected())
                return;

            int pos = getAdapterPosition();

            // A tap during an update can report RecyclerView.NO_POSITION (-1) or an index beyond
            // the list, and such taps are dropped.
            if (pos < 0 || pos >= data.size() )
                return;

            SearchUnit searchUnit = data.get(pos);
            String type = searchUnit.getType();

            // A null type marks the load-more row; the branch removes the last element of data,
            // not the tapped position.
            if (type == null) {
                //onLoadMore

                data.remove(data.size() - 1);

                Search.refresh();

                Statics.loadingMore = true;

                Search search = Search.getInstance();

                if (search != null) {
                    search.onClick(null);
                }

            } else if (type.equals("epg")) {

                // VOD mode is dropped and flagged for revert, in the same way as in
                // EPGSearchResAd.
                if (Statics.watchingVOD) {
                    Statics.watchingVOD = false;
                    Statics.revertWatchingVOD = true;
                }

                ProgramUnit epg = searchUnit.getEpg();

                if (epg != null) {

                    // The matching ChannelUnit is attached before either branch reads
                    // epg.getChannel(); if no channel matches, the program keeps whatever channel
                    // it already held.
                    setChan(epg);

                    // A null list of air dates means a single airing, which is switched to
                    // directly; otherwise the user picks a time in the popup.
                    if (epg.getEpgDates() == null) {

                        Channels.switchChan(epg.getChannel(), epg.getBeg());

                    } else {
                        epgSelector(epg);
                    }

                }

            } else if (type.equals("channel")) {

                if (Statics.watchingVOD) {
                    Statics.watchingVOD = false;
                    Statics.revertWatchingVOD = true;
                }

                ChannelUnit channel = searchUnit.getChannel();

                if (channel != null) {

                   // Channel results switch with a start time of 0, unlike program results, which
                   // pass their begin time.
                   Channels.switchChan(channel, 0L);
                }

            } else {

                VODUnit vod = searchUnit.getVod();
                if (vod != null) {

                    int sourceId = vod.getSourceId();
                    // Source ids 1, 3, 7 and 8 request VOD info first; any other id, e.g. 2,
                    // switches to the VOD directly.
                    if (sourceId == 1 || sourceId == 3 || sourceId == 7 || sourceId == 8) {

                        ServerTask.ping(ServerSignal.LOAD_VOD_INFO, vod.getId(), sourceId);

                    } else {

                        ServerTask.ping(ServerSignal.SWITCH_VOD, vod.getId(), sourceId);

                    }
                }
            }
        }
    }

    /**
     * Replaces Statics.globalPopup with a new selector dialog; EPGSearchResAd dismisses that same
     * popup when a time is tapped.
     */
    private void epgSelector(ProgramUnit epg) {

        Statics.globalPopup = Util.create(Search.getInstance(), false, true, true, R.layout.epg_search_res);

        ImageView logo = (ImageView) Statics.globalPopup.findViewById(R.id.epgLogo);
        logo.setImageBitmap(epg.getLogo());

        TextView epgName = (TextView) Statics.globalPopup.findViewById(R.id.epgName);
        epgName.setText(epg.getName());

        CustomRecyclerView recycler = (CustomRecyclerView) Statics.globalPopup.findViewById(R.id.epgSearchResRecyclerView);

        CustomRecyclerLayout linearLayoutManager = new CustomRecyclerLayout(Search.getInstance());

        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recycler.setLayoutManager(linearLayoutManager);

        recycler.setAdapter(new EPGSearchResAd(epg.getEpgDates(), epg.getChannel()));

        Window window = Statics.globalPopup.getWindow();

        if (window != null) {

            // Dimensions come back as floats and the int casts below truncate, e.g. 300.7 becomes
            // 300.
            float w = Util.getDimensionFromResById(Search.getInstance(), R.dimen.epgSelectorWidth);

            float h = Util.getDimensionFromResById(Search.getInstance(), R.dimen.epgSelectorHeight);

            window.setLayout((int) w, (int) h);

        }

        // Scrolls to the last air date; with a single date that is position 0.
        if (epg.getEpgDates() != null && epg.getEpgDates().size() > 0 ) {

            recycler.scrollToPosition(epg.getEpgDates().size() - 1);
        }

        Statics.globalPopup.show();

    }

    public SearchAdapter(List<SearchUnit> data) {

        this.data = data;
    }

    private void setChan(ProgramUnit epg) {

        // Linear search by channel id, and the first match wins; a null or empty channel list
        // leaves the program unchanged.
        List<ChannelUnit> channelList = Channels.getChannelList();

        if (channelList == null || channelList.size() == 0)
            return;

        for (ChannelUnit channel : channelList) {

            if (channel.getId() == (epg.getChannelId())) {

                epg.setChannel(channel);

                break;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_search, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // Stays null for kinds that set no logo, and setImageBitmap(null) then leaves the image
        // view empty.
        Bitmap pic = null;

        String name = "";
        String other = "";

        SearchUnit searchUnit = data.get(position);

        String type = searchUnit.getType();

        // Re-enabled on every bind because a recycled row may have been disabled by the
        // search-failed branch.
        viewHolder.itemView.setEnabled(true);

        Search activity = Search.getInstance();

        if (type == null) {
            //add  extra loadMore

            String loadMore = Util.getStrFromResById(activity, R.string.loadMore);

            int color = Util.getColorFromResById(R.color.COBlueLight, activity);

            aditionalItem(viewHolder, loadMore, color);

        } else {

            // Colors are reset on every bind because aditionalItem and the past/next coloring
            // below change them on recycled rows.
            viewHolder.name.setTextColor(Util.getColorFromResById(R.color.COWhite, activity));

            viewHolder.other.setTextColor(Util.getColorFromResById(R.color.COBlueLight, activity));

            if (type.equals("epg")) {

                ProgramUnit epg = searchUnit.getEpg();

                pic = epg.getLogo();

                name = epg.getName();

                int hour = MHelper.GetHour64(epg.getBeg());

                other += Util.Format02(hour) + ":";

                int minute = MHelper.GetMinute64(epg.getBeg());

                other += Util.Format02(minute);

                other += ", ";

                int lang = CurrentState.getIntFromPref(Keys.Prefs.APP_LANGUAGE, 1);

                other += Util.getEPGDate(activity, epg.getBeg(), lang == 1, false);

                // With several air dates the count is appended, e.g. 3 dates give " (3)+", and the
                // past/next color is skipped, so the detail line stays COBlueLight.
                if (epg.getEpgDates() != null) {
                    other += " (" + epg.getEpgDates().size() + ")+";
                } else {

                    if (epg.isPastNow()) {

                        viewHolder.other.setTextColor(Util.getColorFromResById(R.color.pastProgramTime, activity));

                    } else {

                        viewHolder.other.setTextColor(Util.getColorFromResById(R.color.nextProgramTime, activity));
                    }
                }

                // The finished detail reads like "21:30, date (3)+ | " followed by the program
                // label.
                other += " | " + Util.getStrFromResById(activity, R.string.programm);

                viewHolder.other.setVisibility(View.VISIBLE);

            } else if (type.equals("channel")) {

                ChannelUnit channel = searchUnit.getChannel();

                name = channel.getName();

                pic = channel.getLogo();

                other += Util.getStrFromResById(activity, R.string.channel);

                viewHolder.other.setVisibility(View.VISIBLE);

            } else if (type.equals("vod")) {

                VODUnit vod = searchUnit.getVod();

                name = vod.getName();

                pic = vod.getLogo();

                // Year and country are joined by " | ", and a source label is appended below for
                // known sources.
                other += vod.getYear();

                other += " | ";

                other += vod.getCountry();

                int sourceId = vod.getSourceId();

                // Sources 1, 3, 7 and 8 get the VOD label and 2 gets the home school label; any
                // other source gets no label.
                switch (sourceId) {

                    case 1:
                    case 7:
                    case 8:

                        other += " | ";

                        other += Util.getStrFromResById(activity, R.string.vod);

                        break;

                    case 2:

                        other += " | ";

                        other += Util.getStrFromResById(activity, R.string.home_school);

                        break;

                    case 3:

                        other += " | ";

                        other += Util.getStrFromResById(activity, R.string.vod);

                        break;

                    default:

                        break;
                }

                viewHolder.other.setVisibility(View.VISIBLE);

            } else {

                //add failed search

                String aditionalStr = Util.getStrFromResById(activity, R.string.searchFailed);

                int color = Util.getColorFromResById(R.color.COWhite, activity);

                aditionalItem(viewHolder, aditionalStr, color);

                // Only the failed row is disabled; the load-more row stays enabled so its tap can
                // reach onClick.
                viewHolder.itemView.setEnabled(false);

                viewHolder.other.setVisibility(View.GONE);

                // Returns before the shared setters below, so the failed row keeps only the name
                // text and color set by aditionalItem.
                return;
            }

            // Shared by all three result kinds; it also restores visibility on a recycled row that
            // aditionalItem had collapsed.
            viewHolder.other.setText(other);

            viewHolder.name.setText(name);

            viewHolder.pic.setImageBitmap(pic);

            viewHolder.name.setVisibility(View.VISIBLE);

            viewHolder.pic.setVisibility(View.VISIBLE);

        }

    } // onBind

    /**
     * Collapses a row to its name alone by hiding the image and detail line; callers decide
     * whether the row stays enabled.
     */
    private void aditionalItem(ViewHolder viewHolder, String aditionalStr, int color) {

        viewHolder.pic.setVisibility(View.GONE);

        viewHolder.other.setVisibility(View.GONE);

        viewHolder.name.setText(aditionalStr);

        viewHolder.name.setTextColor(color);

        viewHolder.name.setVisibility(View.VISIBLE);

    }

    @Override
    public int getItemCount() {

        // Counts the load-more row too, since it is an element of data.
        return data.size();
    }

}
