/*
 * Mutable holder for one channel's data: ids, name, EPG index and loading state, logo bitmap, a
 * timestamp and a bit flag word. Flag bits are read through the CF_ masks, and identity is the id
 * alone, so equals and hashCode treat two units with the same id as the same channel whatever
 * their other fields.
 */
package com.priletra.silktv.remote.util;

import android.graphics.Bitmap;

public class ChannelUnit {

    private int id;
    private String name;
    private int lid;
    private int flag;
    private int epgIndex;
    private boolean shareable;
    private boolean loadEPG;
    private Bitmap logo;

    /**
     * Bit masks for flag.
     */
    public final int CF_VISIBLE = 1;
    public final int CF_CURAUDIO = 2;
    public final int CF_FORSALE = 4;
    public final int CF_TODATE = 8;
    /**
     * 0x10 is 16, the fifth bit.
     */
    public final int CF_CANSHARE = 0x10;
    /**
     * Zero until setTime is called.
     */
    private long time = 0;

    public ChannelUnit() {
    }

    public int getEpgIndex() {
        return epgIndex;
    }

    public void setEpgIndex(int epgIndex) {
        this.epgIndex = epgIndex;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public boolean isLoadEPG() {
        return loadEPG;
    }

    public void setLoadEPG(boolean loadEPG) {
        this.loadEPG = loadEPG;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Any set bit counts; for example flag 5 (1 | 4) is both visible and for sale, while flag 4 is
     * for sale but not visible.
     */
    public boolean isVisible() {
        return (flag & CF_VISIBLE) > 0;
    }

    public boolean isForSale() {
        return (flag & CF_FORSALE) > 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Shows lid before the name, e.g. lid 7 and name "News" give "7 News".
        return lid + " " + name;
    }

    @Override
    public boolean equals(Object channelUnit) {
        // Only id is compared; null yields false.
        if (channelUnit != null) {
            ChannelUnit secondChan = (ChannelUnit) channelUnit;
            return this.id == secondChan.id;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals, so hash-based collections group
        // units by id.
        return id;
    }


}
