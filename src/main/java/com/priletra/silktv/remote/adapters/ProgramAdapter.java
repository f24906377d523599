/*
 * Builds the rows of a channel's program guide, showing each program's name and its start time as
 * HH:MM, with past and upcoming programs colored differently on alternating backgrounds. Outside
 * live play, a past program of the current channel whose time range contains the saved current
 * time is highlighted, and its position is stored in currentEPGPos. That position can be read with
 * getCurrentEPGPos and is reset by clearPos, which ChannelAdapter calls before loading the guide
 * for a different channel.
 */
package com.priletra.silktv.remote.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ProgramUnit;
import com.priletra.silktv.remote.util.Util;

import java.util.List;
import java.util.Locale;

public class ProgramAdapter extends ArrayAdapter<ProgramUnit> {

    private final Activity activity;
    private final List<ProgramUnit> values;
    /**
     * -1 means no current row has been found; getView only sets this when it binds a matching row
     * and never resets it, so only clearPos brings it back to -1.
     */
    private int currentEPGPos = -1;

    public ProgramAdapter(Activity activity, List<ProgramUnit> values) {

        super(activity, R.layout.row_program, values);

        this.activity = activity;

        this.values = values;

    }

    public void setCurrentEPGPos(int currentEPGPos) {

        this.currentEPGPos = currentEPGPos;
    }

    public int getCurrentEPGPos() {

        return this.currentEPGPos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_program, parent, false);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.textName = (TextView) rowView.findViewById(R.id.prog_name);

            viewHolder.textTime = (TextView) rowView.findViewById(R.id.prog_time);

            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        viewHolder.textName.setText(values.get(position).getName());

        ProgramUnit prog = values.get(position);

        // Both parts are zero-padded to two digits, e.g. a program starting at 9:05 shows "09:05".
        String sbeg = String.format(Locale.getDefault(), "%02d:%02d", MHelper.GetHour64(prog.getBeg()), MHelper.GetMinute64(prog.getBeg()));

        viewHolder.textTime.setText(sbeg);

        // Both branches set every color and the background, so a recycled row never keeps the
        // highlight from an earlier bind; backgrounds alternate the same way in both, position 0
        // COChannelBack and 1 COChannelBack2.
        if (prog.isPastNow()) {

            viewHolder.textTime.setTextColor(Util.getColorFromResById(R.color.pastProgramTime, activity));

            if (position % 2 == 0) {
                rowView.setBackgroundResource(R.color.COChannelBack);
            } else {
                rowView.setBackgroundResource(R.color.COChannelBack2);
            }

            viewHolder.textName.setTextColor(Util.getColorFromResById(R.color.pastProgramText, activity));
        } else {

            viewHolder.textTime.setTextColor(Util.getColorFromResById(R.color.nextProgramTime, activity));

            if (position % 2 == 0) {
                rowView.setBackgroundResource(R.color.COChannelBack);
            } else {
                rowView.setBackgroundResource(R.color.COChannelBack2);
            }

            viewHolder.textName.setTextColor(Util.getColorFromResById(R.color.nextProgramText, activity));
        }

        // The highlight applies only when not playing live, not watching VOD, and only to past
        // programs of the current channel, matched by id.
        if (!Statics.playingLive) {

            ChannelUnit currentChannel = CurrentState.getChannel();

            if (currentChannel != null
                    && currentChannel.getId() == (prog.getChannelId())
                    && !Statics.watchingVOD
                    && prog.isPastNow()) {

                long time = CurrentState.getTime();
                long beg = prog.getBeg();
                long end = prog.getEnd();

                // Both ends are inclusive, so a time equal to one program's end and the next one's
                // begin matches both rows, and whichever row getView binds last is left in
                // currentEPGPos.
                if (time >= beg && time <= end) {

                    currentEPGPos = position;

                    viewHolder.textTime.setTextColor(Util.getColorFromResById(R.color.curProgramTime, activity));

                    rowView.setBackgroundResource(R.color.curProgramTextBack);
                    viewHolder.textName.setTextColor(Util.getColorFromResById(R.color.curProgramText, activity));
                }
            }
        }
        return rowView;
    }

    /**
     * Called from ChannelAdapter.onClick when a different channel is chosen.
     */
    public void clearPos() {
        currentEPGPos = -1;
    }

    private class ViewHolder {

        private TextView textName;
        private TextView textTime;

    }

}
