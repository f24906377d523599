/*
 * Builds the rows of a channel list: each row shows the channel's lid and name, an icon when the
 * channel is for sale, and a background that marks the playing channel unless a VOD is being
 * watched. Tapping a row's arrow opens the program guide for that channel. If EPGLoaderData
 * already holds the same channel and the current time, the tap only moves the pager to item 2 and
 * scrolls the guide. Otherwise it builds new loader data, hides the shown guide, clears the
 * program adapter's saved position when the channel differs from the playing one, reloads the
 * guide and then moves the pager. State is shared through static holders (CurrentState, Statics,
 * EPGLoaderData) rather than adapter fields.
 */
package com.priletra.silktv.remote.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.custom.CustomViewPager;
import com.priletra.silktv.remote.fragments.EPG;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.EPGLoaderData;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.Util;

import java.util.List;

public class ChannelAdapter extends ArrayAdapter<ChannelUnit> implements View.OnClickListener {

    /**
     * Static, so one value is shared by every adapter instance; it starts at -1 and is only read
     * and written through the two accessors below.
     */
    private static int selectedID = -1;
    private final Context context;
    private final List<ChannelUnit> channelsList;

    public static int getSelectedID() {
        return selectedID;
    }

    public static void setSelectedID(int selectedID) {
        ChannelAdapter.selectedID = selectedID;
    }

    public ChannelAdapter(Context context, List<ChannelUnit> channels) {
        super(context, R.layout.row_channel, channels);
        this.context = context;
        this.channelsList = channels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row from the list, or null when a new row has to be inflated.
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            // attachToRoot is false so the list adds the row itself while the parent's layout
            // params still apply.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_channel, parent, false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lid = (TextView) rowView.findViewById(R.id.chanLid);
            viewHolder.textName = (TextView) rowView.findViewById(R.id.chan_name);

            viewHolder.arrow = (TextView) rowView.findViewById(R.id.arrow_right);

            viewHolder.upselIcon = rowView.findViewById(R.id.upsel_icon);

            // Keeping the holder in the row's tag lets recycled rows skip the findViewById lookups
            // on later binds.
            rowView.setTag(viewHolder);
        }

        // fill data
        ChannelUnit chan = channelsList.get(position);
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        viewHolder.lid.setText(String.valueOf(chan.getLid()));
        // Colors are reset to white on every bind because a recycled row may still carry the gray
        // set for a hidden channel further down.
        viewHolder.lid.setTextColor(Color.WHITE);
        viewHolder.textName.setText(chan.getName());
        viewHolder.textName.setTextColor(Color.WHITE);

        // The channel is stored on the arrow's tag so onClick can tell which row was tapped; this
        // adapter is the click listener for every arrow.
        viewHolder.arrow.setTag(chan);
        viewHolder.arrow.setOnClickListener(this);
        Util.setFont(viewHolder.arrow, MainActivity.getInstance(), 1);


        ChannelUnit currentChannel = CurrentState.getChannel();

        // GONE rather than INVISIBLE, so the icon takes no space in rows for channels that are not
        // for sale.
        viewHolder.upselIcon.setVisibility(chan.isForSale() ? View.VISIBLE : View.GONE);

        // The highlight is only applied while Statics.watchingVOD is false; during VOD playback no
        // row is marked as current.
        if (currentChannel != null
                && currentChannel.equals(chan)
                && !Statics.watchingVOD) {


            rowView.setBackgroundResource(R.color.curChannelBack);
        } else {
            // For-sale channels take the upsell color first; other rows alternate by position,
            // e.g. positions 0 and 2 get COChannelBack and 1 and 3 get COChannelBack2.
            rowView.setBackgroundResource(

                    chan.isForSale() ? R.color.upselBack : ((position % 2 == 0) ? R.color.COChannelBack : R.color.COChannelBack2)

            );

            // Hidden channels are grayed only in this branch, so the highlighted current channel
            // stays white even when it is not visible.
            if (!chan.isVisible()) {
                viewHolder.textName.setTextColor(Color.GRAY);
                viewHolder.lid.setTextColor(Color.GRAY);
            }

        }

        return rowView;
    }

    @Override
    public void onClick(View v) {


        // Only arrows bound in getView carry a ChannelUnit; a view with no tag is ignored.
        ChannelUnit selectedChannel = (ChannelUnit) v.getTag();

        if (selectedChannel != null) {

            EPG epgClass = EPG.getInstance();

            // The same channel at the same time means the guide already loaded still applies, so
            // no reload is done.
            if (EPGLoaderData.getChannel().equals(selectedChannel)
                    && EPGLoaderData.getTime() == CurrentState.getTime()) {

                MainActivity priletraRemote = MainActivity.getInstance();
                CustomViewPager viewPager = priletraRemote.getViewPager();

                // The pager switch is skipped when there is no pager, and the scroll is skipped
                // when there is no EPG instance.
                if (viewPager != null) {

                    viewPager.setCurrentItem(2);

                    if (epgClass != null) {

                        epgClass.scrollEPGView();
                    }

                }

            } else {

                // The new object is not kept; it is built from the channel and current time, the
                // same pair the check above reads back through EPGLoaderData's static getters.
                new EPGLoaderData(selectedChannel, CurrentState.getTime());

                EPG.hideCurrentEPG();

                ChannelUnit currentChan = CurrentState.getChannel();

                if (epgClass != null) {

                    ProgramAdapter epgAdapter = epgClass.getAdapter();

                    // Ids are compared, not equals; the saved position is cleared only when a
                    // channel is playing and it differs from the tapped one.
                    if (epgAdapter != null && currentChan != null && currentChan.getId() != selectedChannel.getId())
                        epgAdapter.clearPos();

                }

                EPG.loadEPG();

                MainActivity priletraRemote = MainActivity.getInstance();

                CustomViewPager viewPager = priletraRemote.getViewPager();

                if (viewPager != null)
                    viewPager.setCurrentItem(2);

            }
        }

    }

    public int getsize() {

        // Returns 0 for a null list instead of throwing.
        return (this.channelsList == null) ? 0 : this.channelsList.size();
    }

    /**
     * Holds one row's child views, created once per inflated row and kept in the row's tag.
     */
    private class ViewHolder {

        private TextView lid;
        private TextView textName;
        private TextView arrow;

        private View upselIcon;


    }


}
