package com.priletra.silktv.remote.util;

import android.graphics.Bitmap;

import com.priletra.silktv.remote.helper.MHelper;

import java.util.List;

/**
 * One programme of a channel's EPG, or a programme found by search. Times are MHelper's packed
 * 64-bit values; epgDates holds every start time of a search result that airs more than once.
 */
public class ProgramUnit {

    private int id;
    private int channelId;
    private ChannelUnit channel;
    private long beg;
    private long end;
    private int length;
    private String name;
    private String descr;
    private List<Long> epgDates;
    private Bitmap logo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public ChannelUnit getChannel() {
        return channel;
    }

    public void setChannel(ChannelUnit channel) {
        this.channel = channel;
    }

    public long getBeg() {
        return beg;
    }

    public void setBeg(long beg) {
        this.beg = beg;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public List<Long> getEpgDates() {
        return epgDates;
    }

    public void setEpgDates(List<Long> epgDates) {
        this.epgDates = epgDates;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * True once the programme has begun: its begin is at or before the current time.
     */
    public boolean isPastNow() {
        return beg <= MHelper.GetTimeNow64();
    }
}
