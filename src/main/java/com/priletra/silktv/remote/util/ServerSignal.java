/*
 * Int codes naming requests to the server: key presses, channel, EPG, VOD and search loads,
 * connecting with or without a PIN, sending text, reading configuration and disconnecting.
 * RecoveryReconnect passes LOAD_CURRENT_INFO to ServerTask.ping after it reconnects.
 */
package com.priletra.silktv.remote.util;

public interface ServerSignal {

	public static final int KEY_PRESS 		= 1;
	public static final int LOAD_CHANNELS 		= 2;
	public static final int LOAD_CURRENT_INFO 	= 3;
	public static final int SWITCH_CHANNEL 		= 4;
	public static final int LOAD_EPG 		= 5;
	public static final int CONNECT 		= 6;
	public static final int CONNECT_PIN 		= 8;
	public static final int LOAD_CURRENT_EPG 	= 9;
	public static final int SEND_TEXT 		= 10;
    public static final int SEARCH            = 11;
    public static final int SWITCH_VOD        = 12;
    public static final int LOAD_SEARCH_ID    = 13;
    public static final int LOAD_VOD_INFO     = 14;
  public static final int READ_CONF         = 15;
  public static final int DISCONNECT        = 16;

}
