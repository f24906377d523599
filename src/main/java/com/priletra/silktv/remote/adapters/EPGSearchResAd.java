/*
 * Lists the start times at which one program airs on a given channel, each shown as "HH:MM , date"
 * and colored by whether that start is past or still upcoming. Tapping a time leaves VOD mode if
 * it is active, does nothing more when the search screen reports a disconnection, and otherwise
 * switches to the channel at that start time and dismisses the shared popup that hosts this list.
 */
package com.priletra.silktv.remote.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.Search;
import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.Util;

import java.util.List;

public class EPGSearchResAd extends RecyclerView.Adapter<EPGSearchResAd.ViewHolder> {

    /**
     * Start times in the 64-bit form that MHelper's hour and minute helpers read; the row position
     * indexes straight into this list.
     */
    private List<Long> data;
    private ChannelUnit chan;

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView date;

        public ViewHolder(View view) {

            super(view);

            date = (TextView) view.findViewById(R.id.date);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            if (Statics.watchingVOD) {
                Statics.watchingVOD = false;
                // Both flags change before the disconnection check, so VOD mode stays dropped even
                // when the tap returns early.
                Statics.revertWatchingVOD = true;
            }

            if (Search.disconected())
                return;


            // The position is read at tap time, so it matches the row's current binding.
            int pos = getAdapterPosition();
            long beg = data.get(pos);

            Channels.switchChan(chan, beg);

            // This is the popup SearchAdapter.epgSelector creates to host this list, so picking a
            // time closes the whole selector.
            Statics.globalPopup.dismiss();

        }

    }

    public EPGSearchResAd(List<Long> data, ChannelUnit chan) {

        this.data = data;

        this.chan = chan;

    }

    @Override
    public int getItemCount() {

        return data.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        long beg = data.get(position);

        Search activity = Search.getInstance();

        int hour = MHelper.GetHour64(beg);

        String date = Util.Format02(hour) + ":" ;

        int minute = MHelper.GetMinute64(beg);

        date += Util.Format02(minute);

        date += " , ";

        // The language preference defaults to 1 when unset, and only the value 1 is passed to
        // getEPGDate as true.
        int lang = CurrentState.getIntFromPref(Keys.Prefs.APP_LANGUAGE, 1);

        date += Util.getEPGDate(activity, beg, lang == 1, false);

        int color;

        // The comparison is strict: a start one minute before now gets the past color, while a
        // start exactly at now gets the upcoming color.
        if (beg < MHelper.GetTimeNow64())
            color = Util.getColorFromResById(R.color.pastProgramTime, activity);
        else
            color = Util.getColorFromResById(R.color.nextProgramTime, activity);

        viewHolder.date.setTextColor(color);

        viewHolder.date.setText(date);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_epg_search_res, parent, false);

        return new ViewHolder(view);
    }


}
