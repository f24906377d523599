/*
 * Keeps the remote's session state in static fields shared across the process: the current channel
 * plus one saved copy, the EPG program list and selection, search id, mute and all-channels flags,
 * time values, connection state and login. It also wraps the default SharedPreferences, and each
 * write is committed synchronously. The class cannot be instantiated. The static initializer takes
 * its Context from MainActivity.getInstance() when the class first loads, so first use must come
 * after that instance is available.
 */
package com.priletra.silktv.remote.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ProgramUnit;

import java.util.ArrayList;
import java.util.List;

public class CurrentState {
	private CurrentState() {}
	
	/**
	 * Starts as an empty list. setEPGList stores the caller's reference, so later changes to that
	 * list show through getEPGList.
	 */
	private static List<ProgramUnit> EPGList = new ArrayList<ProgramUnit>();
	private static ProgramUnit EPG;
	/**
	 * One-level undo slot: saveChannel copies the current channel here and revertChannel copies it
	 * back. A second save overwrites the first.
	 */
	private static ChannelUnit oldchannel;
	private static ChannelUnit channel;
	private static String searchId;
	private static boolean isAllChanns;
	private static boolean isMute;
	/**
	 * Both time fields start at -1 and keep that value until their setters run.
	 */
	private static long time = -1;
	private static long epgDate = -1;
	
	private static boolean isConnected = false;
	
	private static int userId = 0;
	private static boolean isLoggedIn = false;
	
	private static SharedPreferences sharedPref;
	
	public static long getEpgDate() {
		return epgDate;
	}

	public static void setEpgDate(long epgDate) {
		CurrentState.epgDate = epgDate;
	}

	static {
		MainActivity mainActivity = MainActivity.getInstance();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
	}
	
	public static ProgramUnit getEPG() {
		return EPG;
	}

	public static void setEPG(ProgramUnit ePG) {
		EPG = ePG;
	}

	public static List<ProgramUnit> getEPGList() {
		return EPGList;
	}

	public static void setEPGList(List<ProgramUnit> ePGList) {
		EPGList = ePGList;
	}

	public static void saveChannel() {
		oldchannel = channel;
	}
	
	public static void revertChannel() {
		channel = oldchannel;
	}
	
	public static String getSearchId() {
		return searchId;
	}

	public static void setSearchId(String searchId) {
		CurrentState.searchId = searchId;
	}
	
	public static boolean isSearchIdEmpty() {
		return searchId == null;
	}
	
	public static void removePref(String key) {
		// commit() finishes the write before returning, so a read right after sees the change. The
		// boolean it returns is not used.
		sharedPref.edit().remove(key).commit();
	}
	
	public static void addPref(String key, boolean value) {
		sharedPref.edit().putBoolean(key, value).commit();
	}
	
	public static void addPref(String key, int value) {
		sharedPref.edit().putInt(key, value).commit();
	}
	
	public static void addPref(String key, String value) {
		sharedPref.edit().putString(key, value).commit();
	}
	
	public static void addPref(String key, long value) {
		sharedPref.edit().putLong(key, value).commit();
	}
	
	public static boolean getBoolFromPref(String key) {
		// Unlike the other getters, this one takes no default: a missing key reads as false.
		return sharedPref.getBoolean(key, false);
	}
	
	public static int getIntFromPref(String key, int def) {
		return sharedPref.getInt(key, def);
	}
	
	public static String getStringFromPref(String key, String def) {
		return sharedPref.getString(key, def);
	}
	
	public static long getLongFromPref(String key, long def) {
		return sharedPref.getLong(key, def);
	}
	
	public static ChannelUnit getChannel() {
		return channel;
	}

	public static void setChannel(ChannelUnit channel) {

		CurrentState.channel = channel;
	}

	public static long getTime() {
		return time;
	}

	public static void setTime(long time) {
		CurrentState.time = time;
	}

	public static boolean isConnected() {
		return isConnected;
	}

	public static void setConnected(boolean isConnected) {
		CurrentState.isConnected = isConnected;
	}

	public static int getUserId() {
		return userId;
	}

	public static void setUserId(int userId) {
		setUserId(userId, false);
	}
	
	public static void setUserId(int userId, boolean exitApp) {
		CurrentState.userId = userId;
		// Login state follows the id: 0 means logged out, and any other value, negative included,
		// means logged in.
		CurrentState.isLoggedIn = userId != 0;
		
		// With exitApp true the UI is left alone. Otherwise viewPager() is called on MainActivity
		// when an instance exists.
		if	(!exitApp) {
			MainActivity mainAct = MainActivity.getInstance();
			if	(mainAct != null)
				mainAct.viewPager();
		}
	}

	public static boolean isLoggedIn() {
		return isLoggedIn;
	}

	public static boolean isMute() {
		return isMute;
	}

	public static void setMute(boolean isMute) {
		CurrentState.isMute = isMute;
	}

	public static boolean isAllChanns() {
		return isAllChanns;
	}

	public static void setAllChanns(boolean isAllChanns) {
		CurrentState.isAllChanns = isAllChanns;
	}
	
}
