/*
 * Static helpers for Android resources, windows and dialogs, network checks, date pickers and EPG
 * date text. Most take an Activity and go through getResources first, so a null Activity yields a
 * neutral default (null, false, 0, an empty string or Color.WHITE) instead of an exception.
 * Language comes from the APP_LANGUAGE preference, where the default 1 selects the local strings
 * and locale. showChanSwitcher combines several helpers: it builds a dialog with create, formats
 * the timestamp with getEPGDate and MHelper, and hands the choice to Channels.switchChan.
 */
package com.priletra.silktv.remote.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.DeepLink;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.Statics;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Util {

	/**
	 * Shows a short toast and returns it. With a null activity or message nothing is shown and
	 * null is returned.
	 */
	public static Toast toast(Activity activity, String msg) {
		if (activity == null || msg == null)
			return null;
		Toast toast = Toast.makeText(activity,
									msg,
									Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	/**
	 * Adds FLAG_KEEP_SCREEN_ON to the activity window, and keepScreenOff clears the same flag.
	 * Both do nothing when the activity or its window is missing.
	 */
	public static void keepScreenOn(final Activity activity) {
		if (activity == null)
			return;
		final Window window = activity.getWindow();
		if (window == null)
			return;
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void keepScreenOff(final Activity activity) {
		if (activity == null)
			return;
		final Window window = activity.getWindow();
		if (window == null)
			return;
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Writes a debug log line under one fixed tag. A failing Log call is swallowed.
	 */
	public static void log(final String str) {
		try {
			Log.d("silkTag", str);
		} catch (final Exception ex) {
		}
	}

	/**
	 * Null guard used by the resource helpers below: a null activity gives null resources, and
	 * each caller maps that to its own default.
	 */
	public static Resources getResources(Activity activity) {
		if (activity == null)
			return null;
		return activity.getResources();
	}

	public static String getStrFromResById(Activity activity, int resId) {
		final Resources resources = getResources(activity);
		if (resources == null)
			return null;
		return resources.getString(resId);
	}

	/**
	 * Returns false both outside landscape and when no resources or configuration exist.
	 * isPortrateMode works the same way for portrait, so both can be false at once, for example
	 * for an undefined orientation.
	 */
	public static boolean isLandscapeMode(Activity activity) {
		final Resources resources = getResources(activity);
		if (resources == null)
			return false;
		final Configuration config = resources.getConfiguration();
		return (config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	public static boolean isPortrateMode(Activity activity) {
		final Resources resources = getResources(activity);
		if (resources == null)
			return false;
		final Configuration config = resources.getConfiguration();
		return (config != null && config.orientation == Configuration.ORIENTATION_PORTRAIT);
		
	}

	/**
	 * Reads APP_LANGUAGE with default 1. The value 1 selects locale "ge" and any other value
	 * selects "en", which is written into the shared Resources configuration so that later string
	 * lookups use it. With a null activity the resulting exception is swallowed and the language
	 * stays unchanged; initializer errors are swallowed too.
	 */
	public static void initLang(Activity activity) {
		try {
			final int currentLang = CurrentState.getIntFromPref(Keys.Prefs.APP_LANGUAGE, 1);
			final Resources resources = getResources(activity);
			final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			final Configuration configuration = resources.getConfiguration();
			final Locale locale = new Locale(
					(currentLang == 1) ? "ge" : "en");
			configuration.locale = locale;
			resources.updateConfiguration(configuration, displayMetrics);
		} catch (final Exception  ex) {
		} catch (final ExceptionInInitializerError e) {
		}
	}

	/**
	 * fontType 0 loads silkicons, 1 loads PriletraIcons, and any other value leaves the current
	 * typeface unchanged. Every call loads the font from assets again.
	 */
	public static void setFont(final TextView textView, final Activity activity, int fontType) {
		if (textView == null || activity == null)
			return;
		final AssetManager assets = activity.getAssets();
		Typeface typeface = null;
		switch (fontType) {
			case 0:
				typeface = Typeface.createFromAsset(assets, "fonts/silkicons.ttf");
				break;

			case 1:
				typeface = Typeface.createFromAsset(assets, "fonts/PriletraIcons.ttf");
				break;
		
			default:
				break;
		}
		if (typeface != null) {
			textView.setTypeface(typeface);
		}					
	}
	/**
	 * Gives the action bar a white background, the app logo and an enabled home/up button. A null
	 * bar is ignored.
	 */
	@SuppressWarnings("deprecation")
	public static void setUp(ActionBar actionBar) {
		if (actionBar == null)
			return;
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		actionBar.setLogo(R.drawable.silktv_logo);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Returns the installed versionName. It returns null when the package manager, package name or
	 * package info is missing, or when the package is not found. The activity itself must be
	 * non-null.
	 */
	public static String getAppVersionName(Activity activity) {
		final PackageManager pm = activity.getPackageManager();
		if (pm == null)
			return null;
		final String packageName = activity.getPackageName();
		if (packageName == null)
			return null;
		PackageInfo pckInfo = null;
		try {
			pckInfo = pm.getPackageInfo(packageName, 0);
			if (pckInfo == null)
				return null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return pckInfo.versionName;
	}

	/**
	 * Builds a title-less dialog from layout resId with a transparent window background and
	 * returns it without showing it. deleteDimAmount true clears FLAG_DIM_BEHIND so the screen
	 * behind is not darkened, and fullScreen sets FLAG_FULLSCREEN.
	 */
	public static Dialog create(Activity activity, boolean deleteDimAmount, boolean fullScreen, boolean canceledOnOutSideTouch, int resId) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			if (deleteDimAmount)
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			if (fullScreen) 
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	WindowManager.LayoutParams.FLAG_FULLSCREEN);	
			
		}
		// The content is set only after requestWindowFeature, because Android requires window
		// features to be requested before content is added.
		dialog.setContentView(resId);
		dialog.setCanceledOnTouchOutside(canceledOnOutSideTouch);
		
		return dialog;
	}

	/**
	 * Overload that keeps dimming and sets its strength, where 0 means no dim and 1 means fully
	 * dark. It passes false for deleteDimAmount so FLAG_DIM_BEHIND stays set, then writes
	 * dimAmount into the window's attribute object.
	 */
	public static Dialog create(Activity activity, float dimAmount, boolean fullScreen, boolean canceledOnOutSideTouch, int resId) {
		final Dialog dialog = create(activity, false, fullScreen, canceledOnOutSideTouch, resId);
		final Window window = dialog.getWindow();
		if (window != null) {
			final WindowManager.LayoutParams params = window.getAttributes();
			if (params != null)
				params.dimAmount = dimAmount;
		}
		return dialog;
	}

	/**
	 * Dismisses the dialog when it is showing; a null dialog is ignored.
	 */
	public static void clearDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Finds the progress view by id inside mainLayout and toggles it. A null layout is ignored,
	 * but the two-argument form needs the id to resolve to a real view.
	 */
	public static void wait(boolean wait, View mainLayout, int progressId) {
		if (mainLayout == null) {
			return;
		}
		final View progress = mainLayout.findViewById(progressId);
		wait(wait, progress);
	}
	
	/**
	 * Moves only between GONE and VISIBLE: true shows a GONE view and false hides a VISIBLE one.
	 * An INVISIBLE view is left as it is in both cases.
	 */
	public static void wait(boolean wait, View progress) {
		final int visibility = progress.getVisibility();
		if (wait && visibility == View.GONE) {
			progress.setVisibility(View.VISIBLE);
		}
		else if (!wait && visibility == View.VISIBLE) {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the system reports an active network. A missing service or active network
	 * shows the no-internet error through MainActivity.error, and a null activity returns false
	 * with no message.
	 */
	public static boolean isNetworkConnected(Activity activity, View.OnClickListener okHelper) {
		boolean status = false;
		if (activity != null) {
			final ConnectivityManager connManager = (ConnectivityManager) activity
					.getSystemService(Activity.CONNECTIVITY_SERVICE);
			if (connManager == null) {
				showNetworkErrorPopup(activity, okHelper);
			} else {
				final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
				if (activeNetwork == null) {
					showNetworkErrorPopup(activity, okHelper);
				} else {
					status = true;
				}
			}
		}

		return status;
	}

  public static boolean isNetworkConnected() {

    boolean status = false;
    // Same check without any message. It relies on MainActivity.getInstance() being non-null.
    final ConnectivityManager connManager = (ConnectivityManager) MainActivity.getInstance().getSystemService(Activity.CONNECTIVITY_SERVICE);
    if (connManager != null) {
      final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
      if (activeNetwork != null)
        status = true;
    }

    return status;
  }

	private static void showNetworkErrorPopup(Activity activity, View.OnClickListener okHelper) {
		MainActivity.error(getStrFromResById(activity, R.string.s_internet_neede), false);
	}

	/**
	 * Keeps the custom month labels by calling changeMonthLanguage again each time the picker's
	 * date changes.
	 */
	public static class DateChangedListener implements DatePicker.OnDateChangedListener {

		private Activity	activity;

		public DateChangedListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
			changeMonthLanguage(picker, activity);
		}

	}

	/**
	 * Hides the year field, then replaces the month labels. Both steps find platform spinner ids
	 * by name, so on layouts without those ids the picker stays unchanged.
	 */
	public static void setup(final DatePicker datePicker, Activity activity) {
		removeYearField(datePicker, activity);
		changeMonthLanguage(datePicker, activity);
	}

	public static void removeYearField(final DatePicker datePicker, Activity activity) {
		try {
			// Looks up the framework id named year. If the platform has none (0) or the picker
			// lacks that view nothing happens, and any exception is swallowed.
			final int yearId = getResources(activity).getIdentifier("year", "id", "android");
			if (yearId != 0) {
				final View year = datePicker.findViewById(yearId);
				if (year != null)
					year.setVisibility(View.GONE);
			}
		} catch (final Exception ex) {

		}
	}

	public static void changeMonthLanguage(final DatePicker datePicker, Activity activity) {
		try {
			final Resources resources = getResources(activity);
			String[] displayedValues = null;
			// Short month names are used outside landscape, except for epgDatePicker. Landscape,
			// or that picker in any orientation, gets the long names. Example: epgDatePicker in
			// portrait uses long_months_values.
			if (!isLandscapeMode(activity) && datePicker.getId() != R.id.epgDatePicker)
				displayedValues = resources.getStringArray(R.array.short_months_values);
			else
				displayedValues = resources.getStringArray(R.array.long_months_values);
			final int monthId = resources.getIdentifier("month", "id", "android");
			if (monthId != 0) {
				// The month spinner is found through the framework id month and cast to
				// NumberPicker. Any failure here, including a failed cast, leaves the labels
				// unchanged.
				final NumberPicker month = (NumberPicker) datePicker.findViewById(monthId);
				if (month != null)
					month.setDisplayedValues(displayedValues);
			}
		} catch (final Exception ex) {
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getColorFromResById(int resId, Activity activity) {
		int colorVal = Color.WHITE;
		try {
			// From API 23 it uses ContextCompat.getColor, and below that the deprecated
			// Resources.getColor. An exception in the first path falls back to the second, and
			// Color.WHITE is returned when nothing can be read.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				colorVal = ContextCompat.getColor(activity, resId);
			} else {
				colorVal = getColorFromResByIdOldStyle(resId, activity);
			}
		} catch (final Exception ex) {
			colorVal = getColorFromResByIdOldStyle(resId, activity);
		}
		return colorVal;
	}

	@SuppressWarnings("deprecation")
	private static int getColorFromResByIdOldStyle(int resId, Activity activity) {
		int colorVal = Color.WHITE;
		final Resources resources = getResources(activity);
		if (resources != null) {
			try {
				colorVal = resources.getColor(resId);
			} catch(final Exception ex) {
			}
		}
		return colorVal;
	}

	public static String Format02(final int number) {
		// Pads to two digits: 7 gives "07" and 12 gives "12".
		return (number < 10) ? "0" + number : "" + number;
	}

	/**
	 * Builds "day month" when needDay is true and "month day" otherwise, with short or long month
	 * names from resources. Example: day 5 of month 3 with needDay gives "5 " followed by the
	 * third name. Null resources give an empty string.
	 */
	public static String getEPGDate(final Activity activity, final long timeStamp, boolean needDay, boolean shortFormat) {
		final Resources resources = getResources(activity);
		if (resources == null)
			return "";
		
		int month = 0;
		int day = 0;
		String[] months = shortFormat ? resources.getStringArray(R.array.short_months_values) : resources.getStringArray(R.array.long_months_values);		
		
		// timeStamp 0 means now and reads the device calendar, whose MONTH is zero-based, hence
		// the +1. Other values go through MHelper, and its month is used as 1-based.
		if (timeStamp == 0) {
			final GregorianCalendar calendar = new GregorianCalendar();
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			month = MHelper.GetMonth64(timeStamp);
			day = MHelper.GetDay64(timeStamp);
		}
		
		String date = "";
		
		try {
			// A month outside 1..length of the array throws here, and the result stays an empty
			// string.
			String monString = months[month - 1];
			
			date  = needDay ? day + " " + monString :
								monString + " " + day;
		} catch (Exception e) {
			
		}
		
		return date;
	}

	/**
	 * Forces the soft keyboard of Statics.globalPopup's window to stay hidden. It acts only while
	 * a MainActivity instance exists and a global popup is set.
	 */
	public static void hideKeyboard() {
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity != null)
			if (Statics.globalPopup != null) {
				Window window = Statics.globalPopup.getWindow();
				if (window != null)
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
	}

	/**
	 * Decodes the resource into a bitmap, or returns null when there are no resources.
	 */
	public static Bitmap getBitmapFromResById(Activity activity, int resId) {
		final Resources resources = getResources(activity);
		if (resources == null)
			return null;
		return BitmapFactory.decodeResource(resources, resId);
	}

	public static Drawable getDrawableFromResById(Activity activity, int resId) {
		Drawable drawable = null;
		final Resources resources = getResources(activity);
		if (resources == null)
			return null;
		try {
			// From API 22 the drawable is loaded with the activity theme, and below that without
			// it. If the themed call throws, it retries without the theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
				drawable = getDrawableFromResByIdNewStyle(resources, activity, resId);
			else 
				drawable = getDrawableFromResByIdOldStyle(resources, activity, resId);
		} catch (final Exception ex) {
			drawable = getDrawableFromResByIdOldStyle(resources, activity, resId);
		}
		
		return drawable;
	}

	@SuppressLint("NewApi")
	public static Drawable getDrawableFromResByIdNewStyle(Resources resources, Activity activity, int resId) {
		if (resources == null)
			return null;
		return resources.getDrawable(resId, activity.getTheme());
	}

	public static Drawable getDrawableFromResByIdOldStyle(Resources resources, Activity activity, int resId) {
		if (resources == null)
			return null;
		return resources.getDrawable(resId);
	}

	/**
	 * Multiplies dp by the display density, so 10 dp at density 2.0 gives 20 px. Returns 0 when
	 * resources or metrics are missing.
	 */
	public static float dpToPixel(Activity activity, float dp) {
		float pixels = 0;
		final Resources resources = getResources(activity);
		if (resources != null) {
			final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			if (displayMetrics != null)
				pixels = displayMetrics.density * dp;
		}
		return pixels;
	}

	/**
	 * Shows a dialog that offers a switch to chan at timestamp. With no channel it shows only the
	 * noChan text and hides the date and the switch button. Dismissing the dialog by any route
	 * clears DeepLink state. If building the dialog throws, the channel is switched directly.
	 */
	public static void showChanSwitcher(final Activity activity, final ChannelUnit chan,final long timestamp) {
		if (activity == null)
			return;
		try {
			final Dialog dialog = create(activity, true, false, true, R.layout.chan_switch);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					DeepLink.clear();
				}
			});
			final TextView switcherChanDate = (TextView) dialog.findViewById(R.id.switcherChanDate);
			final TextView chanName = (TextView) dialog.findViewById(R.id.chanName);
			final View switchChan = dialog.findViewById(R.id.switchChan);
			if (chan == null) {
				final String noChan = getStrFromResById(activity, R.string.noChan);
				chanName.setText(noChan);
				switcherChanDate.setVisibility(View.GONE);
				switchChan.setVisibility(View.GONE);
				dialog.show();	
			} else {
				chanName.setText(chan.getName());
				// The date line reads "date,  HH : MM : SS", and APP_LANGUAGE 1 puts the day
				// first. Example: day 5 at 9:07:03 gives "5 <month>,  09 : 07 : 03".
				String  dateFullStr = getEPGDate(activity,timestamp,CurrentState.getIntFromPref(Keys.Prefs.APP_LANGUAGE, 1) == 1, false);
				dateFullStr += ", ";
				int hours = MHelper.GetHour64(timestamp);
				dateFullStr += " " + MHelper.Format02(hours);
				dateFullStr += " : ";
				int mins = MHelper.GetMinute64(timestamp);
				dateFullStr += MHelper.Format02(mins);
				dateFullStr += " : ";
				int secs = MHelper.GetSecond64(timestamp);
				dateFullStr+=MHelper.Format02(secs);
				
				switcherChanDate.setText(dateFullStr);
				switchChan.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// When VOD is playing, watchingVOD is cleared and revertWatchingVOD is set
						// before switching. Otherwise both flags stay as they are.
						if(Statics.watchingVOD){
							Statics.watchingVOD=false;
							Statics.revertWatchingVOD=true;
						}
						Channels.switchChan(chan, timestamp);
						dialog.dismiss();
					}
				});
				dialog.show();	
			}
		} catch (final Exception ex) {
			Channels.switchChan(chan, timestamp);
		}		
	}

	/**
	 * True when APP_LANGUAGE is 1, which is also the default. A failing preference read yields
	 * false.
	 */
	public static boolean isLangLocal() {
		try {
			final int currentLang = CurrentState.getIntFromPref(Keys.Prefs.APP_LANGUAGE, 1);
			return (currentLang == 1);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * isNormal, isLarge and isXLarge compare the same deviceSize string with "0", "1" and "2", so
	 * at most one is true. A null activity gives false.
	 */
	public static boolean isNormal(Activity activity) {
		if (activity == null)
			return false;
		return getStrFromResById(activity, R.string.deviceSize).equals("0");
	}

	public static boolean isLarge(Activity activity) {
		if (activity == null)
			return false;
		return getStrFromResById(activity, R.string.deviceSize).equals("1");
	}

	public static boolean isXLarge(Activity activity) {
		if (activity == null)
			return false;
		return getStrFromResById(activity, R.string.deviceSize).equals("2");
	}

	/**
	 * Returns 0 without resources. getDimensionFromResById likewise returns 0, and otherwise
	 * returns the dimension already converted to pixels.
	 */
	public static int getIntFromResById(Activity activity, int resId) {
		final Resources resources = getResources(activity);
		if (resources != null)
			return resources.getInteger(resId);
		return 0;
	}

	public static float getDimensionFromResById(Activity activity, int resId) {
		final Resources resources = getResources(activity);
		if (resources != null)
			return resources.getDimension(resId);		
		return 0;
	}

  /**
   * Treats timestamp as milliseconds and truncates both it and now to whole seconds, so anything
   * in the current second or later counts as live. Example: now 10999 ms and timestamp 10200 ms
   * both become 10 s, so the result is true.
   */
  public static boolean isLive(long timestamp) {

    Date date = Calendar.getInstance().getTime();
    long time = date.getTime();
    long nowSeconds = time / 1000;
    long timestampSeconds = timestamp / 1000;
    return timestampSeconds >= nowSeconds;
  }
}
