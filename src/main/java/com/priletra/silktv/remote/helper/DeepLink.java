/*
 * Extracts one deep-link target, an integer id and a packed time, from an Intent and holds it in a
 * static slot until clear() is called. The "pos" extra is tried first, then the data URI's query.
 * Both use the form id:time, and the consumed input is removed from the intent so it is not parsed
 * again.
 */
package com.priletra.silktv.remote.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.priletra.silktv.remote.util.Util;

public class DeepLink {
	private int id = -1;
	private long time = -1;
	
	private DeepLink(String id, String time) {
		if	(id != null && id.length() > 0)
			this.id = Integer.parseInt(id);
		
		// time must hold at least 14 digits in YYYYMMDDHHmmss order. The second fraction is set to
		// 0.
		if	(time != null && time.length() > 0) {
			String y = time.substring(0, 4);
			String m = time.substring(4, 6);
			String d = time.substring(6, 8);
			String h = time.substring(8, 10);
			String mi = time.substring(10, 12);
			String s = time.substring(12, 14);
			
			this.time = MHelper.GetTime64(Integer.parseInt(y), Integer.parseInt(m), Integer.parseInt(d), Integer.parseInt(h), Integer.parseInt(mi), Integer.parseInt(s), 0);
		}
	}
	
	public int getId() {
		return id;
	}
	
	public long getTime() {
		return time;
	}
	
	private static DeepLink data;
	
	public static void setData(Intent intent) {
		if	(intent == null)
			return;
		
		Bundle bundle = intent.getExtras();
		if	(bundle != null) {
			Util.log(bundle.getString("used"));
			
			String paramStr = bundle.getString("pos");
			if	(paramStr != null) {
				String[] params = paramStr.split(":");
				if	(params != null) {
					// A missing part after the colon, or non-numeric text, throws. The error is
					// dropped and the URI is tried next.
					try {
						String id = params[0];
						String time = params[1];
						
						data = new DeepLink(id, time);
						
						intent.removeExtra("pos");
						return;
					} catch (Exception e) {
					}
				}
			}
		}
		
		Uri uri = intent.getData();
		if	(uri == null)
			return;
		
		String paramStr = uri.getQuery();
		if	(paramStr != null) {
			String[] params = paramStr.split(":");
			if	(params != null) {
				String id, time;
				try {
					// The first four characters of the query are skipped before the id.
					id = params[0].substring(4);
					time = params[1];
					data = new DeepLink(id, time);
				} catch (Exception e) {
					return;
				}
				
				intent.setData(new Uri.Builder().build());
			}
		}
	}
	
	public static DeepLink getData() {
		return data;
	}
	
	public static boolean isEmpty() {
		return data == null;
	}
	
	public static void clear() {
		data = null;
	}
}
