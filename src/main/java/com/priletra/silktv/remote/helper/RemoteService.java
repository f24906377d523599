/*
 * Runs as a started service that watches the remote session with a check repeated every second on
 * a static handler. onStartCommand records the current minute and queues socketRunnable. Each run
 * either stops the service, when MainActivity is gone or the wall-clock minute has moved on, or
 * queues itself again one second later. The socket, handler and runnable are static and shared
 * with other classes. onTaskRemoved sends a last key command on that socket and then closes it.
 */
package com.priletra.silktv.remote.helper;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.util.ConnectionTask;
import com.priletra.silktv.remote.util.Util;

import java.net.Socket;
import java.util.Calendar;

public class RemoteService extends Service {

	/**
	 * Id of the notification that is cancelled when no MainActivity is left.
	 */
	private static final int NOTIFICATION_EXIT = 1;
	private static NotificationManager notificationManager;
	private static RemoteService instance;
	/**
	 * Delay in milliseconds between two session checks.
	 */
	private static final int SOCKETINT = 1000;
	public static Socket socket;
	public static final Handler socketHandler = new Handler();
	private static final double INACTIVITYINT = 0.7;
	/**
	 * Minute of the hour when the service was last started. Only onStartCommand sets it, so a
	 * session lasts at most until the next minute boundary, which can be anywhere from a moment to
	 * sixty seconds away.
	 */
	private static int minute;
	
	
	public static final Runnable socketRunnable = new Runnable() {
		public void run() {
			try{
				// With no MainActivity the service is stopped and the check is not queued again,
				// which ends the polling.
				if (MainActivity.getInstance() == null) {
					if (instance!=null) {
						notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(NOTIFICATION_EXIT);
						instance.stopSelf();
					}
					Util.log("Remote instance is null.............");
				}else{
					Calendar calendar = Calendar.getInstance();
		            int intMinute = calendar.get(Calendar.MINUTE);
		            
		            // Minutes are whole numbers, so the 0.7 threshold ends the session as soon as
		            // the difference is 1 or more, across the hour too.
		            if((intMinute-minute+60)%60 >= INACTIVITYINT){
		            	Util.log("Remote session is finished..............");
		            	// The socket is disconnected before the activity is closed and the service
		            	// is stopped, and nothing is posted again afterwards.
		            	ConnectionTask.disconnectSocket();
		            	MainActivity.closeOldActvity();
		            	if (instance!=null) instance.stopSelf();
		            }else{
		            	// Removing any pending copy first leaves exactly one check in the queue,
		            	// even if the runnable had been posted twice.
		            	socketHandler.removeCallbacks(this);
						Util.log("connection is alive yet");
						socketHandler.postDelayed(socketRunnable, SOCKETINT);
		            }
		            
				}
			}catch(Exception ex){
				// The exception is only logged, and because the repost was skipped, no further
				// check runs.
				Util.log("RemoteService -> socketRunnable: "+ ex.toString());
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		Util.log("remote service is runing");
		
		// Each start queues a check one second out, and the removeCallbacks in the runnable keeps
		// the queue at one entry after that.
		socketHandler.postDelayed(socketRunnable, SOCKETINT);
		
		Calendar calendar = Calendar.getInstance();
        minute = calendar.get(Calendar.MINUTE);
		
		// START_STICKY asks the system to recreate the service after its process is killed and to
		// call onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		
		notificationManager = null;
		instance = null;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Util.log("onTaskRemoved : "+socket);
		Statics.cancelNotification();
		try{
			// The socket is written off the main thread, where Android refuses network calls.
			new Thread(new Runnable(){
				@Override
				public void run(){
					try{
						// The reply byte is read before the socket is closed in finally, and
						// finally closes the socket whether the send succeeds or throws.
						MHelper.SendString(RemoteService.socket, "key 0");
						Util.log("key 0 onTaskRemoved");
						MHelper.RecvByte(RemoteService.socket);
					}catch (Exception e) {
						Util.log("onTaskRemoved disconnect:  "+e.toString());
					}finally{
						try{
							RemoteService.socket.close();
						}catch(Exception ex){
							Util.log("onTaskRemoved finally : "+ex.toString());
						}
					}
				}
			}).start();
			
		}catch (Exception e) {
			Util.log("onTaskRemoved: "+e.toString());
		}
	}
}
