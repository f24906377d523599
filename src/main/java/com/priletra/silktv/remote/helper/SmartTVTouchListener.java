/*
 * Turns touches on a view into remote key presses. A drag past a threshold sends a direction key,
 * and a press released with nothing in between sends the select key through performClick and
 * onClick. After each key the start point moves to the current finger position, so a long drag
 * sends one more key for every further 30 or 50 pixels.
 */
package com.priletra.silktv.remote.helper;

import android.view.MotionEvent;
import android.view.View;

import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

public class SmartTVTouchListener implements View.OnTouchListener, View.OnClickListener  {

	private float fromX=0;
	private float fromY=0;
	/**
	 * Last action other than UP. Any MOVE, however small, replaces DOWN here, so that release does
	 * not count as a click.
	 */
	private int oldActionMasked;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int actionMasked = event.getActionMasked();
		switch (actionMasked) {
	        case MotionEvent.ACTION_CANCEL: {
	        	oldActionMasked = actionMasked;
	    		Util.log("Action was CANCEL");
	            break;
	        }
	        case MotionEvent.ACTION_DOWN: {
	        	oldActionMasked = actionMasked;
	            Util.log("Action was DOWN");
	            fromX=event.getX();
	            fromY=event.getY();
	            break;
	        }
	        case MotionEvent.ACTION_MOVE:
	        	oldActionMasked = actionMasked;
	        	// swipe up
	        	if (fromY-event.getY()>30){
					ServerTask.ping(ServerSignal.KEY_PRESS, 42585);
					fromX=event.getX();
					fromY=event.getY();	
				}else{
					// swipe down
					if (event.getY()-fromY>30){
						ServerTask.ping(ServerSignal.KEY_PRESS, 44625);
						fromX=event.getX();
						fromY=event.getY();
					}else{
						// swipe right
						if (event.getX()-fromX>50){
							ServerTask.ping(ServerSignal.KEY_PRESS, 59925);
							fromX=event.getX();
							fromY=event.getY();
						}else{
							// swipe left
							if (fromX-event.getX()>50){
								ServerTask.ping(ServerSignal.KEY_PRESS, 43860);
								fromX=event.getX();
								fromY=event.getY();
							}
						}
					}
				}
	        	Util.log("Action was MOVE");
	            break;
	        case MotionEvent.ACTION_OUTSIDE: {
	        	oldActionMasked = actionMasked;
	            Util.log("Movement occurred outside bounds of current screen element");
	            break;
	        }
	        case MotionEvent.ACTION_UP:
	        	if(oldActionMasked == MotionEvent.ACTION_DOWN){
	        		v.performClick();
	        	}
	            Util.log("Action was UP");
	            break;
	    }      
		// Every event is consumed, so clicks reach onClick only through the performClick above.
		return true;
	}

	@Override
	public void onClick(View v) {
		Statics.vibrateOnCommand();
		Util.log("smart click");
		ServerTask.ping(ServerSignal.KEY_PRESS, 43605);
	}

}
