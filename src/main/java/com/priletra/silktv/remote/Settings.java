/*
 * Lets the user toggle vibration on click and keep-screen-on and choose between two app languages,
 * saving each choice with CurrentState and mirroring it in Statics. Each change flips a Statics
 * changed flag. Leaving with any flag set restarts MainActivity so the choices take effect;
 * otherwise it returns normally. A language change re-inflates this layout in the new language
 * right away.
 */
package com.priletra.silktv.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.Constants;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

public class Settings extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
  private static Settings instance;
  /**
   * 1 selects the radioGeo button and 2 the radioEng button; a missing preference defaults to 1.
   */
  private static int lang = 1;
  public static Settings getInstance(){
    return instance;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      instance = this;
      Util.initLang(this);
      setContentView(R.layout.settings);
      Util.setUp(getActionBar());
      initControls();
      Constants.infoHandler.removeCallbacks(Constants.infoRunnable);
      ServerTask.ping(ServerSignal.LOAD_CURRENT_INFO, 0);
      Constants.infoHandler.postDelayed(Constants.infoRunnable, Constants.REGULAR_INTERVAL);
    } catch (Throwable throwable){
      try {
        startActivity(new Intent(this, MainActivity.class));
        finish();
      } catch (Exception ex) {}
    }
  }
  /**
   * The vibration row is made visible only when Statics.isVibrateSupported is set; otherwise it
   * keeps its layout visibility.
   */
  private void isVibrateSupported() {
    if (Statics.isVibrateSupported) {
      View vibrate = findViewById(R.id.vibrate);
      if(vibrate != null)
        vibrate.setVisibility(View.VISIBLE);
    }
  }
  private void initControls() {
    CheckBox vibrateCheckBox = (CheckBox) findViewById(R.id.vibrateCheckBox);
    vibrateCheckBox.setChecked(Statics.vibrateOnClick);
    vibrateCheckBox.setOnClickListener(this);
    CheckBox keepScreenOnCheckBox = (CheckBox) findViewById(R.id.keepScreenOnCheckBox);
    boolean isKeepScreenSet = CurrentState.getBoolFromPref(Keys.Prefs.KEEPSCREENON);
    if(isKeepScreenSet) Util.keepScreenOn(this);
    keepScreenOnCheckBox.setChecked(isKeepScreenSet);
    keepScreenOnCheckBox.setOnClickListener(this);
    RadioGroup radioGroupLangugage = (RadioGroup) findViewById(R.id.radioGroupLanguage);
    // The saved value is checked before the listener is attached, so setting it here does not fire
    // onCheckedChanged, even after a re-inflate.
    lang = CurrentState.getIntFromPref(Keys.Prefs.APP_LANGUAGE, 1);
    if (lang == 1)
      radioGroupLangugage.check(R.id.radioGeo);
    else
      radioGroupLangugage.check(R.id.radioEng);
    radioGroupLangugage.setOnCheckedChangeListener(this);
    isVibrateSupported();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    onBackPressed();
    return super.onOptionsItemSelected(item);
  }
  @Override
  public void onBackPressed() {
    // The flags are reset after the restart so a later visit starts clean.
    if (Statics.isLangChanged || Statics.isVibChanged || Statics.isKeepScreenOnChanged) {
      Intent main = new Intent(this, MainActivity.class);
      MainActivity.closeOldActvity();
      startActivity(main);
      finish();
      Statics.isLangChanged = false;
      Statics.isVibChanged = false;
      Statics.isKeepScreenOnChanged = false;
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View v) {
    // Only the two check boxes use this listener; any view other than vibrateCheckBox is treated
    // as the keep-screen-on box.
    CheckBox checkBox = (CheckBox)v;
    boolean isChecked = checkBox.isChecked();

    if (v.getId() == R.id.vibrateCheckBox) {
      // The flag is flipped rather than set, so two clicks on the same box cancel out. Checked
      // then unchecked leaves the flag false, and leaving causes no restart.
      Statics.isVibChanged = !Statics.isVibChanged;
      CurrentState.addPref(Keys.Prefs.VIBRATE, isChecked);
      Statics.vibrateOnClick = isChecked;
    } else {
      Statics.isKeepScreenOnChanged = !Statics.isKeepScreenOnChanged;
      CurrentState.addPref(Keys.Prefs.KEEPSCREENON, isChecked);
      if (isChecked) Util.keepScreenOn(this);
      else Util.keepScreenOff(this);
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    Statics.isLangChanged = !Statics.isLangChanged;
    lang = checkedId == R.id.radioGeo ? 1 : 2;
    CurrentState.addPref(Keys.Prefs.APP_LANGUAGE, lang);
    Util.initLang(this);
    // Reloading the layout rebuilds every control in the new language, and initControls reads the
    // saved preferences again to set them. notifyConnection then runs only while connected.
    setContentView(R.layout.settings);
    initControls();
    if (CurrentState.isConnected())
      Statics.notifyConnection();
  }
}
