/*
 * Constructing an instance is how callers set the shared EPG request. Every field is static, so
 * each constructor overwrites the channel, packed time, date string and scroll position that the
 * static getters later return. The date string is eight date digits followed by eight zeros, or
 * "0". "0" is the initial value, and the channel-only constructor also uses it for today and for
 * time -1.
 */
package com.priletra.silktv.remote.helper;

import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ScrollPosition;
import com.priletra.silktv.remote.util.Util;

import java.util.Calendar;
import java.util.Date;

public class EPGLoaderData {
	private static int scrollPosition = ScrollPosition.scroll;
	private static ChannelUnit epgChannel;
	private static String date = "0";
	private static long time = -1;

	public EPGLoaderData(long time) {
		EPGLoaderData.time = time;
		date = genEPGDate(time);
	}
	
	public static void setTime(long time) {
		EPGLoaderData.time = time;
	}

	/**
	 * Pads month and day to two digits, so month 7 and day 4 become "07" and "04". For a
	 * four-digit year the result is always 16 characters.
	 */
	public static String genEPGDate(long date) {
		int y = MHelper.GetYear64(date);
		int m = MHelper.GetMonth64(date);
		int d = MHelper.GetDay64(date);
		return y + Util.Format02(m) + Util.Format02(d) + "00000000";
	}

	public EPGLoaderData(ChannelUnit epgChannel, long time) {
		EPGLoaderData.epgChannel = epgChannel;
		scrollPosition = ScrollPosition.scroll;
		EPGLoaderData.time = time;
		date = genEPGDate(time);
	}

	public EPGLoaderData(ChannelUnit epgChannel) {
		// A null channel leaves every static field as it was.
		if	(epgChannel != null) {
			EPGLoaderData.epgChannel = epgChannel;
			scrollPosition = ScrollPosition.scroll;
			
			// A channel time of 0 is replaced by the current time.
			if	(epgChannel.getTime() == 0)
				time = MHelper.GetTimeNow64();
			else
				time = epgChannel.getTime();
			
			if	(time == -1)
				date = "0";
			else {
				int y = MHelper.GetYear64(time);
				int m = MHelper.GetMonth64(time);
				int d = MHelper.GetDay64(time);
				
				Date cTime = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(cTime);
				int cY = cal.get(Calendar.YEAR);
				int cM = cal.get(Calendar.MONTH) + 1;
				int cD = cal.get(Calendar.DAY_OF_MONTH);
				
				// Today, judged by the device clock's year, month and day, is sent as "0" instead
				// of a full date.
				if	(y == cY && m == cM && d == cD)
					date = "0";
				else
					date = y+Util.Format02(m)+Util.Format02(d)+"00000000";
			}
		}
	}
	
	/**
	 * Leaves epgChannel unchanged, and sets the time to midnight of the given day.
	 */
	public EPGLoaderData(int y, int m, int d) {
		date = y + Util.Format02(m) + Util.Format02(d) + "00000000";
		time = MHelper.GetTime64(y, m, d, 0, 0, 0, 0);
		calculateScrollPosition(time);
	}
	
	public static long getTime() {
		return time;
	}
	
	public static String getDate() {
		return date;
	}
	
	public static int getScrollPosition() {
		return scrollPosition;
	}

	public static ChannelUnit getChannel() {
		return epgChannel;
	}

	public static void setScrollPosition(int scrollPosition) {
		EPGLoaderData.scrollPosition = scrollPosition;
	}
	
	/**
	 * Gives ScrollPosition.scroll for today and ScrollPosition.last for any other day. Only month
	 * and day are compared.
	 */
	private void calculateScrollPosition(long time) {
		long now = MHelper.GetTimeNow64();
		int mN = MHelper.GetMonth64(now);
		int dN = MHelper.GetDay64(now);
		int m = MHelper.GetMonth64(time);
		int d = MHelper.GetDay64(time);
		
		if	(m == mN && d == dN)
			scrollPosition = ScrollPosition.scroll;
		else
			scrollPosition = ScrollPosition.last;
	}
}
