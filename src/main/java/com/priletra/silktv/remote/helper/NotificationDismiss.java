/*
 * On receiving a broadcast, it calls ConnectionTask.disconnectSocket(true) and then finishes each
 * of the four screens that currently has an instance. onReceive does not check the intent's
 * action, so any broadcast reaching this receiver triggers the same shutdown.
 */
package com.priletra.silktv.remote.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priletra.silktv.remote.About;
import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.Search;
import com.priletra.silktv.remote.Settings;
import com.priletra.silktv.remote.util.ConnectionTask;
import com.priletra.silktv.remote.util.Util;

public class NotificationDismiss extends BroadcastReceiver {
	
	public static final String DISMISS = "dismisssilktvremotebysample";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Util.log("..................................");
		ConnectionTask.disconnectSocket(true);
		
		Activity act = MainActivity.getInstance();
		// Screens without a live instance are skipped.
		if (act != null)
			act.finish();
		
		act = About.getInstance();
		if (act != null)
			act.finish();
		
		act = Search.getInstance();
		if (act != null)
			act.finish();
		
		act = Settings.getInstance();
		if (act != null)
			act.finish();
	}

}
