/*
 * Mutable holder for one search result, with a type string plus VOD, channel and EPG program
 * slots, each read and written through plain getters and setters. Nothing in the class ties the
 * type to the slot that is filled.
 */
package com.priletra.silktv.remote.util;

public class SearchUnit {

  private VODUnit     vod;
  private String      type;
  private ChannelUnit channel;
  private ProgramUnit epg;

  public VODUnit getVod() {

    return vod;
  }

  public void setVod(final VODUnit vod) {

    this.vod = vod;
  }

  public String getType() {

    return type;
  }

  public void setType(final String type) {

    this.type = type;
  }

  public ChannelUnit getChannel() {

    return channel;
  }

  public void setChannel(final ChannelUnit channel) {

    this.channel = channel;
  }

  public ProgramUnit getEpg() {

    return epg;
  }

  public void setEpg(final ProgramUnit epg) {

    this.epg = epg;
  }

}
