/*
 * Builds a share dialog for the channel now playing. A pager of preview frames, one page per
 * second around the current playback time, lets the user pick a moment, and a link made of the
 * channel id and that time goes to a chooser limited to a few sharing apps. The constructor
 * collects the share targets first, then builds the dialog, the pager and a background check of
 * the channel's frame info. Paging updates shareTime and the time label, each page takes its frame
 * from a static cache or from a LoadPixTask, and the share button dismisses the dialog and runs
 * share(). onDismiss cancels the tasks and clears the references, so each instance serves one
 * dialog.
 */
package com.priletra.silktv.remote.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.custom.CustomViewPager;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.Constants;
import com.priletra.silktv.remote.util.ShareUnit;
import com.priletra.silktv.remote.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Share implements DialogInterface.OnDismissListener{
	
	/**
	 * Connect timeout in milliseconds for each frame download attempt.
	 */
	private static final int pixConTimeOut = 2000;
	private static final int reTryInterval = 500;
	// attempts per frame: about ten seconds, time for a frame of a second just past to reach the server
	private static final int reTryCount = 20;
	/**
	 * Milliseconds the arrow buttons stay disabled after a click.
	 */
	private static final int clickInterval = 500;
	
	private Activity activity;
	private ChannelUnit shareChannel;
	private LayoutInflater inflater;
	/**
	 * Playback time when the dialog opened, in the millisecond form that Date takes. Each page
	 * adds its offset, in whole seconds, to this value.
	 */
	private long preShareTime;
	/**
	 * Holds the selected time in milliseconds after paging. generateShareLink then overwrites it
	 * with the MHelper 64-bit time that it formats.
	 */
	private long shareTime;
	private PixCheckTask pixCheckTask;
	private TextView visibleDate;
	private CustomViewPager timePager;
	private TimePagerAdapter timePagerAdapter;
	/**
	 * Page selected last. The arrows step from it, and onPageScrolled tests whether its time is
	 * live.
	 */
	private int timePagerPos;
	/**
	 * Half of Integer.MAX_VALUE rounded down (2147483647 / 2 = 1073741823). It is the page shown
	 * first, at offset zero, and leaves about a billion seconds of paging in either direction.
	 */
	private final int middleNumber = 1073741823;
	/**
	 * Page count returned by getCount, lowered while the selected second is live.
	 */
	private int timePages = Integer.MAX_VALUE;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, LoadPixTask> timeTasks = new HashMap<Integer, Share.LoadPixTask>();
	/**
	 * Static, so cached previews outlive a single dialog. Entries are keyed by frame URL, which
	 * holds the channel and the frame time.
	 */
	private static BitmapCash bitmapCash;
	private Handler clickHandler = new Handler();
	// re-enables the arrow buttons after the click interval
	private Runnable clickRunnable = new Runnable() {
		@Override
		public void run() {
			isScrollEnabled = true;
		}
	};
	/**
	 * False until a page is selected or clickRunnable runs, and arrow clicks are ignored while it
	 * is false.
	 */
	private boolean isScrollEnabled;
	private String shareLink;
	private List<ShareUnit> intents;
	/**
	 * Set when the clipboard target is found. share() then uses the first intent after sorting as
	 * the chooser's main intent.
	 */
	private boolean hasClipboard;
	private MenuItem share;
	/**
	 * Shared separator. Appending it copies its characters, so it is only read, never changed.
	 */
	private static final StringBuilder slash = new StringBuilder("/");
	
	/**
	 * Returns without building a dialog when there is no activity, no connection or no channel.
	 * When no supported app can receive text, it only shows a toast.
	 */
	public Share(Activity activity, MenuItem share){
		MainActivity.hideProgressBar();
		if(activity==null || !CurrentState.isConnected()) return;
		shareChannel = CurrentState.getChannel();
		if(shareChannel == null) return;
		this.activity = activity;
		if(noAppToShare()){
			noAppToShareInfo();
		}else{
			this.share = share;
			// init has to run first, because the pager reads preShareTime and the inflater. The
			// popup also has to exist before initDialog and initTimeViewPager look up its views.
			init();
			Util.clearDialog(Statics.globalPopup);
			Statics.globalPopup = Util.create(activity, false, true, true, R.layout.pre_share);
			initDialog();
			initTimeViewPager();
			pixCheckTask = new PixCheckTask();
			try{
				// Runs on the thread pool so it does not wait behind other AsyncTasks, and a
				// failure to start is ignored.
				pixCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}catch (Exception e) {}
			// The listener is registered before show, so the cleanup in onDismiss runs whenever
			// the dialog is dismissed.
			Statics.globalPopup.setOnDismissListener(this);
			try{
				Statics.globalPopup.show();
			}catch(Exception ex){
				MainActivity.hideProgressBar();
				Util.log("Share : "+ex.toString());
			}
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(pixCheckTask!=null){
			pixCheckTask.cancel(true);
			pixCheckTask = null;
		}
		if(timeTasks!=null){
			Set<Integer> keys = timeTasks.keySet();
			Iterator<Integer> itr = keys.iterator();
			while(itr.hasNext()){
				Integer key = itr.next();
				LoadPixTask loadPixTask = timeTasks.get(key);
				AsyncTask.Status status = loadPixTask.getStatus();
				// Finished tasks are skipped. The others are cancelled, and each leaves its retry
				// loop on the next pass because isCancelled is checked before every download.
				if(status != AsyncTask.Status.FINISHED) loadPixTask.cancel(true);
			}
			timeTasks.clear();
			// Once this is null, LoadPixTask.cancelTask skips its removal.
			timeTasks = null;
		}
		if(intents!=null){
			intents.clear();
			intents = null;
		}
		
		clearObjs();
	}
	
	private void clearObjs(){
		shareChannel = null;
		shareLink = null;
		activity = null;
		share = null;
		inflater = null;
		visibleDate = null;
		timePager = null;
		timePagerAdapter = null;
		clickHandler = null;
		clickRunnable = null;
	}
	
	
	/**
	 * LRU cache whose size is counted in bytes, since sizeOf returns each bitmap's byte count, so
	 * maxSize is a byte limit.
	 */
	private class BitmapCash extends LruCache<String, Bitmap>{

		public BitmapCash(int maxSize) {
			super(maxSize);
		}
		
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	}
	
	private boolean noAppToShare(){
		PackageManager pm = activity.getPackageManager();
		if(pm == null) return true;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
		List<ResolveInfo> infos = pm.queryIntentActivities(shareIntent,0);
		if(infos==null || infos.isEmpty()) return true;
		intents = new ArrayList<ShareUnit>();
		for(ResolveInfo info:infos){
			String packg = info.activityInfo.packageName;
			checkApp(packg,  info);
		}
		return intents.isEmpty();
	}
	
	private void init(){
		preShareTime = MHelper.GetDateTime64(CurrentState.getTime());
		timePagerPos = middleNumber;
		inflater = activity.getLayoutInflater();
	}
	
	private void initDialog(){
		// The cache is built once per process. Without an ActivityManager it holds 512 KB,
		// otherwise an eighth of the app's memory class: for example, 64 MB gives 64 * 1024 * 1024
		// / 8 = 8388608 bytes.
		if(bitmapCash == null){
			ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			if(activityManager == null) bitmapCash = new BitmapCash(1024*512);
			else{
				int maxMemory = activityManager.getMemoryClass() * 1024 * 1024;
				bitmapCash = new BitmapCash(maxMemory/8);
			}
		}
		
		TextView arrow = (TextView)Statics.globalPopup.findViewById(R.id.leftTime);
		Util.setFont(arrow, activity, 1);
		arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One page is one second, so this arrow moves one second back, subject to the
				// click throttle.
				setCurrentItem(timePager, timePagerPos-1);
			}
		});
		
		arrow = (TextView)Statics.globalPopup.findViewById(R.id.rightTime);
		Util.setFont(arrow, activity, 1);
		arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCurrentItem(timePager, timePagerPos+1);
			}
		});
		
		visibleDate = (TextView)Statics.globalPopup.findViewById(R.id.date);
		
		View view = Statics.globalPopup.findViewById(R.id.lastShare);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Statics.globalPopup.dismiss();
				Util.clearDialog(Statics.globalPopup);
				share();
			}
		});
		
	}
	
	/**
	 * Throttles the arrow clicks: after one move, later clicks are dropped until clickRunnable
	 * runs 500 ms later or a page is selected.
	 */
	private void setCurrentItem(ViewPager pager, int pos){
		if(isScrollEnabled){
			pager.setCurrentItem(pos);
			isScrollEnabled = false;
			clickHandler.postDelayed(clickRunnable, clickInterval);
		}
	}
	
	/**
	 * Fetches PIX_URL + channel id + /info.json and returns true only when the body parses as a
	 * JSON object. Any failure gives false.
	 */
	private class PixCheckTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				StringBuilder url = new StringBuilder(Statics.PIX_URL);
				url.append(shareChannel.getId()).append(slash).append("info.json");
				new JSONObject(MHelper.GetStringFromUrl(url.toString()));
				return true;
			}catch(Exception ex){
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Clearing the field keeps onDismiss from cancelling a task that has already ended.
			// The result itself is not read.
			pixCheckTask = null;
		}
	}
	
	
	private void generateShareLink(){
		// Turns the millisecond value set by onPageSelected into the MHelper time that the
		// formatter reads. The link then becomes SHARE_LINK + channel id + ':' + the formatted
		// time.
		shareTime = MHelper.GetTime64Date(new Date(shareTime));
		shareLink = Constants.SHARE_LINK+shareChannel.getId()+":";
		String channelPos = getPriletraTimeFormat(shareTime);
		shareLink = shareLink + channelPos;
	}
	
	
	/**
	 * Joins year, month, day, hour, minute and second as digits, with each part below 10
	 * zero-padded. For example, month 3 gives "03" and second 45 gives "45"; the year is not
	 * padded.
	 */
	private String getPriletraTimeFormat(long time){
		int year = MHelper.GetYear64(time);
		String url = year+"";	//year
		int month = MHelper.GetMonth64(time);
		url+=(month<10) ? "0"+month : month;	//month
		int day = MHelper.GetDay64(time);
		url+=(day<10) ? "0"+day : day; //day
		int hour = MHelper.GetHour64(time);
		url+=(hour<10) ? "0"+hour : hour; //hour
		int minute = MHelper.GetMinute64(time);
		url+=(minute<10) ? "0"+minute: minute; //minute
		int second = MHelper.GetSecond64(time);
		url+=(second<10) ? "0"+second : second; //second
		return url;
	}
	
	/**
	 * Frame address: PIX_URL and the channel id, then the year, month, day, hour, minute and
	 * second, each after a slash, ending in .jpg, so there is one image for each second of
	 * playback.
	 */
	private String generatePixURL(long time){
		int year = MHelper.GetYear64(time);
		int month = MHelper.GetMonth64(time);
		int day = MHelper.GetDay64(time);
		int hour = MHelper.GetHour64(time);
		int minute = MHelper.GetMinute64(time);
		int second = MHelper.GetSecond64(time);
		
		StringBuilder sb_month = MHelper.Format02(month);
		StringBuilder sb_day = MHelper.Format02(day);
		StringBuilder sb_hour = MHelper.Format02(hour);
		StringBuilder sb_minute = MHelper.Format02(minute);
		StringBuilder sb_second = MHelper.Format02(second);
			
		StringBuilder url = new StringBuilder(Statics.PIX_URL);
	    url.append(shareChannel.getId());
	    StringBuilder tmp = new StringBuilder(slash).append(year).append(slash);
	    tmp.append(sb_month).append(slash).append(sb_day).append(slash).append(sb_hour).append(slash);
	    tmp.append(sb_minute).append(slash).append(sb_second);
	    
	    return url.append(tmp).append(".jpg").toString();
	}
	
	/**
	 * Shows only the time of day, as hour:minute:second; the date is not displayed.
	 */
	private void setVisibleTime(long time){
		int hour = MHelper.GetHour64(time);
		int minute = MHelper.GetMinute64(time);
		int second = MHelper.GetSecond64(time);
		StringBuilder sbHour = MHelper.Format02(hour);
		StringBuilder sbMinute = MHelper.Format02(minute);
		StringBuilder sbSecond = MHelper.Format02(second);
		
		StringBuilder visibleTime = new StringBuilder(sbHour).append(":").append(sbMinute).append(":").append(sbSecond);
		visibleDate.setText(visibleTime);
	}
	
	private void initTimeViewPager(){
		timePager = (CustomViewPager)Statics.globalPopup.findViewById(R.id.timeViewPager);
		timePagerAdapter = new TimePagerAdapter();
		timePager.setAdapter(timePagerAdapter);
		timePager.addOnPageChangeListener(new TimePageChanger());
		// Starting on the middle page makes offset zero, the playback time itself, the first frame
		// shown.
		timePager.setCurrentItem(middleNumber);
		// Keeps two pages on each side of the current one, so up to five pages and their downloads
		// exist at once.
		timePager.setOffscreenPageLimit(2);
	}
	
	private class TimePageChanger implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {}
		
		@Override
		public void onPageSelected(int pos) {
			// For example, page middleNumber + 3 gives offset 3 and shareTime = preShareTime +
			// 3000 ms. isScrollEnabled is set again at the end, so a completed move also lifts the
			// arrow throttle.
			int convertedPos = convertPos(pos);
			shareTime = new Date(preShareTime + 1000 * convertedPos).getTime();
			long tmpTime = MHelper.GetTime64Date(new Date(shareTime));
			setVisibleTime(tmpTime);
			timePagerPos = pos;
			isScrollEnabled = true;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// While the shown second is live, the page count is cut to timePagerPos + 1 so no
			// later positions exist. It returns to Integer.MAX_VALUE once the time is no longer
			// live, and the adapter is notified only on that change.
			if(timePagerPos != middleNumber){
				// The starting page is skipped, so the cut applies only after the pager has moved
				// away from it.
				Date prevTime = new Date(preShareTime + 1000 * convertPos(timePagerPos));
				if(Util.isLive(prevTime.getTime())){
					timePages = timePagerPos+1;
					timePagerAdapter.notifyDataSetChanged();
				}else{
					if(timePages<Integer.MAX_VALUE) {
						timePages = Integer.MAX_VALUE;
						timePagerAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		
	}
	
	
	/**
	 * Converts a page index into a signed offset in seconds: middleNumber - 2 gives -2, and
	 * middleNumber gives 0.
	 */
	private int convertPos(int pos){
		return (pos==middleNumber) ? 0 : pos-middleNumber;
		
	}
	
	private class TimePagerAdapter extends PagerAdapter{

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			ImageView image;
			View mainLayout = inflater.inflate(R.layout.row_pre_share_time, container, false);
			image = (ImageView)mainLayout.findViewById(R.id.pix);
			
			int convertedPos = convertPos(position);
			long bitmapTime = MHelper.GetTime64Date(new Date(preShareTime + 1000 * convertedPos));
			String url = generatePixURL(bitmapTime);
			Bitmap bitmap = bitmapCash.get(url);
			if(bitmap == null){
				LoadPixTask loadPixTask = new LoadPixTask(image, url, position);
				timeTasks.put(position, loadPixTask);
				try{
					loadPixTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}catch (Exception e) {}
			}else image.setImageBitmap(bitmap);
			
			container.addView(mainLayout);
			return mainLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
			// A download still tracked for this page is cancelled so it cannot fill a view that
			// has already been removed.
			LoadPixTask loadPixTask = timeTasks.get(position);
			if(loadPixTask!=null){
				loadPixTask.cancel(true);
				timeTasks.remove(position);
			}
		}
		
		@Override
		public int getCount() {
			return timePages;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the inflated layout itself, as returned by instantiateItem.
			return view.equals(object);
		}
	}
	
	private class LoadPixTask extends AsyncTask<Void, Void, Bitmap>{

		private ImageView image;
		private String url;
		private int position;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		public LoadPixTask(ImageView image, String url, int position) {
			this.image = image;
			this.url = url;
			this.position = position;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			boolean success = false;
			Bitmap bitmap = null;
			// Retries every 500 ms until an attempt does not throw, at most reTryCount times. After
			// cancellation or the last attempt the loop ends with a null bitmap. The 2000 ms timeout
			// covers connecting only.
			for(int attempt = 0; !success && attempt < reTryCount; attempt++){
				try{
					if(!isCancelled()){
						URL urlcon = new URL(url);
				        URLConnection con = urlcon.openConnection();
				        con.setConnectTimeout(pixConTimeOut);
					    InputStream in = con.getInputStream();
					    BitmapFactory.Options options = new BitmapFactory.Options();
					    // Decodes at a quarter of the width and height, which cuts each cached
					    // preview to about a sixteenth of its full-size bytes.
					    options.inSampleSize = 4;
					    // decodeStream returns null for data it cannot decode instead of throwing,
					    // so such a frame counts as success and ends with the no_pix image.
					    bitmap = BitmapFactory.decodeStream(in,null,options);
					    in.close();
					}
					success = true;
				}catch(Exception ex){
					success=false;
					Util.log("Share: LoadPixTask -> doInBackground : "+ex.toString());
					try{Thread.sleep(reTryInterval);}catch(Exception e){
						Util.log("Share: LoadPixTask -> doInBackground on Thread.sleep: "+ex.toString());
					}
				}
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A cancelled task never reaches this method, because AsyncTask calls onCancelled
			// instead. A null result means every attempt failed or the data did not decode.
			if(result == null){
				if(image!=null) image.setImageResource(R.drawable.no_pix); 
			}else{
				try{
					if(image!=null) image.setImageBitmap(result);
					// Cached under the frame URL so instantiateItem can reuse it without
					// downloading.
					bitmapCash.put(url, result);
					cancelTask();
				}catch(Exception ex){}
			}
			
		}
		
		/**
		 * Unregistering a finished task keeps destroyItem from cancelling it later.
		 */
		private void cancelTask(){
			if(timeTasks!=null) timeTasks.remove(position);
		}
	}
	
	/**
	 * Each target gets the link as EXTRA_TEXT. One of them becomes the chooser's main intent, and
	 * the others go in EXTRA_INITIAL_INTENTS as extra choices.
	 */
	private void share() {

		Collections.sort(intents);
		List<Intent> tmpIntents = new ArrayList<Intent>();
		generateShareLink();
		for(ShareUnit item:intents){
			Intent tmpIntent = item.getIntent();
			tmpIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
			tmpIntents.add(tmpIntent);
		}

		String shareStr = Util.getStrFromResById(activity, R.string.share);
		Intent finalIntent = null;
		
		if(hasClipboard){
			// The list is not empty here, since hasClipboard is only set right after an intent is
			// added.
			finalIntent = tmpIntents.remove(0);
		}else{
			if(tmpIntents.size()>0)
				finalIntent = tmpIntents.remove(tmpIntents.size()-1);
			else{
				noAppToShareInfo();
				return;
			}
		}
		
		Intent chooserIntent = Intent.createChooser(finalIntent, shareStr);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS , tmpIntents.toArray(new Parcelable[]{}));
		Statics.isServiceDisable = true;
		// The result comes back to the activity under SHARE_REQUEST, and the share menu item is
		// disabled.
		activity.startActivityForResult(chooserIntent, MainActivity.SHARE_REQUEST);
		if(share!=null) share.setEnabled(false);
	}
	
	
	private void noAppToShareInfo(){
		String noShare = Util.getStrFromResById(activity, R.string.noShare);
		Util.toast(activity,noShare);
	}
	
	/**
	 * Only three package names yield targets, with ids 0, 1 and 2. For the first package, only the
	 * activity whose description contains SendTextToClipboardActivity counts, and finding it sets
	 * hasClipboard.
	 */
	private void checkApp(String packg, ResolveInfo info){
		if("com.google.android.apps.docs".equals(packg)){
			if(info.toString().contains("SendTextToClipboardActivity")){
				createIntent(packg, 0);
				hasClipboard = true;
			}
		}else if("com.facebook.katana".equals(packg)){
			createIntent(packg, 1);
		}else if("com.google.android.apps.plus".equals(packg)){
			createIntent(packg, 2);
		}
	}
	
	private void createIntent(String packg, int id){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Bound to the package, so each intent opens that app directly.
		intent.setPackage(packg);
		intents.add(new ShareUnit(id, intent));
	}
}
