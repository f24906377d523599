/*
 * Low-level helpers for fetching a URL's text, a little-endian binary socket protocol and a packed
 * 64-bit local time. On the socket, integers go low byte first and booleans as 2-byte words.
 * Strings and floats go as a 2-byte length followed by UTF-8 text. Each Recv method mirrors its
 * Send and blocks until all its bytes arrive. The packed time puts the year in the top 16 bits,
 * then month, day, hour, minute, second and fraction one byte each. GetTime64 builds it, carrying
 * overflow upward, and the Get...64 getters take it apart.
 */
package com.priletra.silktv.remote.helper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MHelper {
	/**
	 * Milliseconds. GetStringFromUrl uses it only as the connect timeout, and no read timeout is
	 * set here.
	 */
	public static int ConnectionTimeout = 10000;
	
	public static final int	HSC_PLAY_NONE    =  0;	
	public static final int	HSC_PLAY_STOP    =  1;	// |        |
	public static final int	HSC_PLAY_NORMAL  =  2;  // |======> |
	public static final int	HSC_PLAY_PAUSE   =  3;  // |   ||   |
	public static final int	HSC_PLAY_FORWARD =  4;  // |>>      |
	public static final int	HSC_PLAY_BACKWARD = 5;	// |      <<|
	public static final int	HSC_PLAY_SLOW     = 6;  // |>       |
	public static final int	HSC_PLAY_LIVE     = 7;	// |live    |

	//////////////////////////////////////////////////////
	// Возвращает строку с указанного URL адреса
	public static final String GetStringFromUrl(String surl) throws Exception {
		String retstr = "";
		URL url;
		HttpURLConnection conn;
		BufferedReader reader;
		try {
			// Соединимся с указанным URLом
			url  = new URL(surl);
			conn = (HttpURLConnection)url.openConnection(); // Try to create IO of url
			conn.setConnectTimeout(ConnectionTimeout);
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try {
				StringBuilder strbstm = new StringBuilder();
				while (true) {
					String ln = reader.readLine();
					if (null == ln) break;
					// readLine strips line endings and each line gets "\n" back. So \r\n becomes
					// \n, and a non-empty result always ends with a newline.
					strbstm.append(ln + "\n");
				}
				retstr = strbstm.toString();	
			} finally {
				try {
					reader.close();
				} catch (Exception ignore) {
				}
			}
		} catch (Exception err) {
			// Any failure, from a bad URL to an HTTP error status, is rethrown as a plain
			// Exception whose message keeps only the original's toString text.
			throw new Exception("GetStringFromUrl: " + err.toString());
		}
		return retstr;
	}

	//////////////////////////////////////////////////////
	public static void SendByte(Socket sok, Byte val) throws Exception {
		byte[] buf = new byte[1];
		buf[0] = (byte)((val >> 0) & 0xFF);
		GenSend(sok, buf, buf.length);
	}

	public static void SendWord(Socket sok, int val) throws Exception {
		byte[] buf = new byte[2];
		// Sends the low byte first and drops bits above 16: 0x1234 sends 0x34 then 0x12.
		buf[0] = (byte)((val >> 0) & 0xFF);
		buf[1] = (byte)((val >> 8) & 0xFF);
		GenSend(sok, buf, buf.length);
	}

	public static void SendDWord(Socket sok, int val) throws Exception {
		byte[] buf = new byte[4];
		buf[0] = (byte)((val >> 0) & 0xFF);
		buf[1] = (byte)((val >> 8) & 0xFF);
		buf[2] = (byte)((val >> 16) & 0xFF);
		buf[3] = (byte)((val >> 24) & 0xFF);
		GenSend(sok, buf, buf.length);
	}

	public static void SendQWord(Socket sok, long val) throws Exception {
		byte[] buf = new byte[8];
		buf[0] = (byte)((val >> 0) & 0xFF);
		buf[1] = (byte)((val >> 8) & 0xFF);
		buf[2] = (byte)((val >> 16) & 0xFF);
		buf[3] = (byte)((val >> 24) & 0xFF);
		buf[4] = (byte)((val >> 32) & 0xFF);
		buf[5] = (byte)((val >> 40) & 0xFF);
		buf[6] = (byte)((val >> 48) & 0xFF);
		buf[7] = (byte)((val >> 56) & 0xFF);
		GenSend(sok, buf, buf.length);
	}

	public static void SendBool(Socket sok, boolean bval) throws Exception {
		// A boolean travels as a 2-byte word, 1 or 0. RecvBool reads any nonzero word as true.
		short s = (short)(bval ? 1 : 0);
		SendWord(sok, s);
	}

	public static void SendFloat(Socket sok, float val) throws Exception {
		// Floats travel as text: 1.5f is sent as the string "1.5" and read back by RecvFloat with
		// Float.parseFloat.
		SendString(sok, String.valueOf(val));
	}
	
	/**
	 * Frame: a 2-byte little-endian byte length, then the UTF-8 bytes. A zero length sends only
	 * the prefix. The length is unsigned, as RecvWord reads it.
	 */
	public static void SendString(Socket sok, String str) throws Exception {
		byte[] buf = str.getBytes("UTF-8");
		// Byte counts above 65535 wrap: a 70000-byte string announces 4464, and only its first
		// 4464 bytes are sent.
		int    nSize = buf.length & 0xFFFF;
		SendWord(sok, nSize);
		if (nSize > 0) {
			GenSend(sok, buf, nSize);
		}
	}

	//////////////////////////////////////////////////////
	public static byte RecvByte(Socket sok) throws Exception {
		byte[] buf = new byte[1];
		GenRecv(sok, buf, buf.length);
		// Java bytes are signed, so 0x80 to 0xFF come back as -128 to -1.
		return buf[0];
	}

	public static int RecvWord(Socket sok) throws Exception {
		byte[] buf = new byte[2];
		int val = 0;
		GenRecv(sok, buf, buf.length);
		// Masking with 0xFF undoes sign extension, so the result stays in 0 to 65535.
		val += ((int)buf[0] & 0xFF) << 0;
		val += ((int)buf[1] & 0xFF) << 8;
		return val;
	}

	public static int RecvDWord(Socket sok) throws Exception {
		byte[] buf = new byte[4];
		int val = 0;
		GenRecv(sok, buf, buf.length);
		// The top byte shifted by 24 can set the sign bit: bytes FF FF FF FF give -1.
		val += ((int)buf[3] & 0xFF) << 24;
		val += ((int)buf[2] & 0xFF) << 16;
		val += ((int)buf[1] & 0xFF) << 8;
		val += ((int)buf[0] & 0xFF);
		return val;
	}

	public static long RecvQWord(Socket sok) throws Exception {
		byte[] buf = new byte[8];
		long val = 0;
		GenRecv(sok, buf, buf.length);
		val += ((long)buf[7] & 0xFF) << 56;
		val += ((long)buf[6] & 0xFF) << 48;
		val += ((long)buf[5] & 0xFF) << 40;
		val += ((long)buf[4] & 0xFF) << 32;
		val += ((long)buf[3] & 0xFF) << 24;
		val += ((long)buf[2] & 0xFF) << 16;
		val += ((long)buf[1] & 0xFF) << 8;
		val += ((long)buf[0] & 0xFF);
		return val;
	}

	public static boolean RecvBool(Socket sok) throws Exception {
		int val = RecvWord(sok);
		return (val != 0);
		
	}

	public static float RecvFloat(Socket sok) throws Exception {
		String str = RecvString(sok);
		return Float.parseFloat(str);
	}
	
	public static String RecvString(Socket sok) throws Exception {
		int    nSize = RecvWord(sok);
		byte[] buf   = new byte[nSize];
		String str;
		// A length of 0 reads nothing, since GenRecv returns at once, and yields an empty string.
		GenRecv(sok, buf, nSize);
		str = new String(buf, "UTF-8"); 
		return str;
	}

	//////////////////////////////////////////////////////
	public static void GenRecv(Socket sok, byte[] buf, int nLen) throws Exception {
		if (nLen <= 0) return;
			InputStream ins = sok.getInputStream();
			int i;
			int nDone = 0;
			int nRecv;
			while (nDone < nLen) {
				// Reads at most 32768 bytes per call and loops, blocking, until nLen bytes have
				// arrived.
				nRecv = Math.min((nLen-nDone), 32768);
				i = ins.read(buf, nDone, nRecv);
				// read returns -1 at end of stream. That becomes a SocketException rather than a
				// partly filled buffer.
				if (i <= 0) throw new SocketException("Socket is closed");
				nDone += i;
			}
	}

	//////////////////////////////////////////////////////
	public static void GenSend(Socket sok, byte[] buf, int nLen) throws Exception {
		if (nLen <= 0) return;
			OutputStream outs = sok.getOutputStream();
			int nDone = 0;
			int nSend;
			while (nDone < nLen) {
				// Writes in chunks of at most 32768 bytes and flushes once after the last one.
				nSend = Math.min((nLen-nDone), 32768);
				outs.write(buf, nDone, nSend);
				nDone += nSend;
			}
			outs.flush();
	}

	//////////////////////////////////////////////////////
	public static long GetTimeNow64() {
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		int year   = c.get(Calendar.YEAR);
		// Calendar months are zero-based, so 1 is added to match the packed range of 1 to 12.
		// Fields come from the default time zone, and the fraction is 0.
		int month  = c.get(Calendar.MONTH)+1;
		int day    = c.get(Calendar.DAY_OF_MONTH);
		int hour   = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		return MHelper.GetTime64(year, month, day, hour, minute, second, 0);
	}

	//////////////////////////////////////////////////////
	static int HSC_DaysInMonth(int year, int month) {
		// Index 0 is a placeholder so months 1 to 12 index directly. Any other month throws
		// ArrayIndexOutOfBoundsException.
		int[] NumberOfDays = {0,31,28,31,30,31,30,31,31,30,31,30,31};
		NumberOfDays[2] += (!HSC_IsLeapYear(year)) ? (0) : (1);
		return (NumberOfDays[month]);
	}

/**
 * Gregorian rule: a year divisible by 4 is a leap year, except centuries, which must be divisible
 * by 400. So 1900 is not a leap year and 2000 is.
 */
static boolean HSC_IsLeapYear(int year) {
	boolean isLeapYear = false;
	if (year % 4 == 0) {
		if (year % 100 != 0) {
			isLeapYear = true;
		} else {
			if (year % 400 == 0) {
				isLeapYear = true;
			} else {
				isLeapYear = false;
			}
		}
	}
	return (isLeapYear);
}


	//////////////////////////////////////////////////////
	public static long GetTime64Date(Date d) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(d);
		return MHelper.GetTime64(c.get(GregorianCalendar.YEAR),
				                 c.get(GregorianCalendar.MONTH)+1,
				                 c.get(GregorianCalendar.DATE),
				                 c.get(GregorianCalendar.HOUR_OF_DAY),
				                 c.get(GregorianCalendar.MINUTE),
				                 c.get(GregorianCalendar.SECOND), 0);
	}

	//////////////////////////////////////////////////////
	public static long GetDateTime64(long mt) {
		int nMonth = MHelper.GetMonth64(mt);
		// The packed month runs 1 to 12, but GregorianCalendar wants 0 to 11. A month of 0 stays 0
		// instead of going negative.
		if (nMonth > 0) nMonth--; 
		Calendar c = new GregorianCalendar(MHelper.GetYear64(mt),
										   nMonth,
										   MHelper.GetDay64(mt),
										   MHelper.GetHour64(mt),
										   MHelper.GetMinute64(mt),
										   MHelper.GetSecond64(mt));
		// Returns epoch milliseconds for those fields, read in the default time zone. The fraction
		// byte is ignored.
		Date d = new Date(c.getTime().getTime());
		return d.getTime();
	}

	//////////////////////////////////////////////////////
	public static long GetTime64(int year, int month, int day, int hour, int minute, int second, int sfraq) {
		int nSecond = 0;
		int nMinute = 0;
		int nHour   = 0;
		int nDay    = 0;
		int nMonth  = 0;
		int nYear   = 0;

		// Carries overflow upward one field at a time: second 75 gives second 15 and one more
		// minute, and hour 25 gives hour 1 and one more day. Negative values are not carried,
		// since % keeps the sign.
		nSecond    = second % 60;
		minute    += second / 60;

		nMinute    = minute % 60;
		hour      += minute / 60;

		nHour      = hour % 24;
		day       += hour / 24;

		nDay       = day;
		nMonth     = month;
		nYear      = year;

		// Day overflow rolls across months and years using each month's real length. Day 30 of
		// month 2 in a non-leap year becomes day 2 of month 3, and month 13 becomes month 1 of the
		// next year.
		int maxday = HSC_DaysInMonth(nYear, nMonth);
		while (nDay > maxday) {
			nDay -= maxday; 
			nMonth++;

			if (nMonth > 12) {
				nYear++;
				nMonth = 1;
			}

			maxday = HSC_DaysInMonth(nYear, nMonth);
		}

		long nMTime64 = 0;
		nMTime64 =  (long)nYear;
		// Six 8-bit shifts leave the year in the top 16 bits. Year 2000 (0x7D0), month 1, day 2,
		// hour 3, all else 0, packs to 0x07D0010203000000. sfraq is added unmasked, so a value of
		// 256 or more spills into the seconds byte.
		nMTime64 <<= 8;               // 8 bit
		nMTime64 += (long)nMonth;     // 1 - 12
		nMTime64 <<= 8;               // 8 bit
		nMTime64 += (long)nDay;       // 1 - 31
		nMTime64 <<= 8;               // 8 bit
		nMTime64 += (long)nHour;      // 0 - 23
		nMTime64 <<= 8;               // 8 bit
		nMTime64 += (long)nMinute;    // 0 - 59
		nMTime64 <<= 8;               // 8 bit
		nMTime64 += (long)nSecond;    // 0 - 59
		nMTime64 <<= 8;               // 8 bit
		nMTime64 += (long)sfraq;      // 0 - 99
		return (nMTime64);
	}

	//////////////////////////////////////////////////////
	public static int GetYear64(long mt) {
		return (int)(mt>>48);
	}
	
	public static int GetMonth64(long mt) {
		return (int)(mt>>40 & 0xFF);
	}
	
	public static int GetDay64(long mt) {
		return (int)(mt>>32 & 0xFF);
	}
	
	public static int GetHour64(long mt) {
		return (int)(mt>>24 & 0xFF);
	}
	
	public static int GetMinute64(long mt) {
		return (int)(mt>>16 & 0xFF);
	}
	
	public static int GetSecond64(long mt) {
		return (int)(mt>>8 & 0xFF);
	}
	
	public static int GetSecondFraq64(long mt) {
		return (int)(mt>>0 & 0xFF);
	}
	
	//////////////////////////////////////////////////////
	public static StringBuilder Format02(int num) {
		// Pads only values below 10 with a leading zero: 7 gives "07", and 12 stays "12".
		return (num < 10) ? (new StringBuilder().append("0").append(num)) : (new StringBuilder().append(num));
	}
	public static String MTimeToString(long nTime) {
		// Produces the 16-digit YYYYMMDDHHmmssFF form that StringToMTime reads back. With
		// Locale.getDefault(), the digits follow that locale's numbering.
		return String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d%02d",
				MHelper.GetYear64(nTime),
				MHelper.GetMonth64(nTime),
				MHelper.GetDay64(nTime),
				MHelper.GetHour64(nTime),
				MHelper.GetMinute64(nTime),
				MHelper.GetSecond64(nTime),
				MHelper.GetSecondFraq64(nTime));
	}
	
	//////////////////////////////////////////////////////
	long ParseMTime(String str) {
	    long   nMTime64 = 0;
		int    nYear    = 0;
		int    nMonth   = 0;
		int    nDay     = 0;
		int    nHour    = 0;
		int    nMinute  = 0;
		int    nSecond  = 0;
		int    nFraq    = 0;
		
	    Pattern pattern = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
	    try {
		    Matcher m = pattern.matcher(str);
		    if (m.find()) {
				nYear   = Integer.parseInt(m.group(1));
				nMonth  = Integer.parseInt(m.group(2));
				nDay    = Integer.parseInt(m.group(3));
				nHour   = Integer.parseInt(m.group(4));
				nMinute = Integer.parseInt(m.group(5));
				nSecond = Integer.parseInt(m.group(6));
				nFraq   = Integer.parseInt(m.group(7));

				nMTime64 = MHelper.GetTime64(nYear, nMonth, nDay, nHour, nMinute, nSecond, nFraq);
		    }
	    } catch(Exception ignore) {
	    }
	    return nMTime64;
	}

	public static long timeShift64(long mt, int field, int value) {
		int nMonth = MHelper.GetMonth64(mt);
		if (nMonth > 0) {
			nMonth--;
		}
		Calendar c = new GregorianCalendar(MHelper.GetYear64(mt),
										   nMonth,
										   MHelper.GetDay64(mt),
										   MHelper.GetHour64(mt),
										   MHelper.GetMinute64(mt),
										   MHelper.GetSecond64(mt));
		// Calendar.add does the carrying, so field is a Calendar constant such as
		// Calendar.HOUR_OF_DAY and value may be negative. Adding -1 day to day 1 of a month lands
		// on the last day of the previous month. The fraction is reset to 0.
		c.add(field, value);
		return MHelper.GetTime64(c.get(Calendar.YEAR),
								 c.get(Calendar.MONTH)+1,
								 c.get(Calendar.DAY_OF_MONTH),
								 c.get(Calendar.HOUR_OF_DAY),
								 c.get(Calendar.MINUTE),
								 c.get(Calendar.SECOND), 0);
	}
	
	/**
	 * Reads fixed positions and takes everything from position 14 on as the fraction. So a
	 * 14-character string with no fraction digits fails to parse and returns 0, as does any other
	 * failure.
	 */
	public static long StringToMTime(String str) {
	    long   nMTime64 = 0;
		int    nYear    = 0;
		int    nMonth   = 0;
		int    nDay     = 0;
		int    nHour    = 0;
		int    nMinute  = 0;
		int    nSecond  = 0;
		int    nFraq    = 0;
		
		try {
			// 01234567890123456789
			// YYYYMMDDHHmmssFF
			nYear   = Integer.parseInt(str.substring(0, 4));
			nMonth  = Integer.parseInt(str.substring(4, 6));
			nDay    = Integer.parseInt(str.substring(6, 8));
			nHour   = Integer.parseInt(str.substring(8, 10));
			nMinute = Integer.parseInt(str.substring(10, 12));
			nSecond = Integer.parseInt(str.substring(12, 14));
			nFraq   = Integer.parseInt(str.substring(14));

			nMTime64 = MHelper.GetTime64(nYear, nMonth, nDay, nHour, nMinute, nSecond, nFraq);
		} catch(Exception ignore) {
		}
		return nMTime64;
	}
}
