/*
 * Shows the about screen: two link views open a browser, a hotline view opens the phone dialer,
 * and a label shows the app version. On creation it stores itself as the static instance and
 * restarts the shared periodic info request. It also applies the keep-screen-on preference. Any
 * failure during setup sends the user back to MainActivity instead.
 */
package com.priletra.silktv.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.Constants;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

public class About extends Activity implements View.OnClickListener {
    private static About instance;
    public static About getInstance(){
        return instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            Util.initLang(this);
            setContentView(R.layout.about);
            Util.setUp(getActionBar());
            init();
            // Removing the pending runnable before posting it again leaves only one scheduled info
            // refresh. The ping with delay 0 fetches current info at once, and the repeat starts
            // one REGULAR_INTERVAL later.
            Constants.infoHandler.removeCallbacks(Constants.infoRunnable);
            ServerTask.ping(ServerSignal.LOAD_CURRENT_INFO, 0);
            Constants.infoHandler.postDelayed(Constants.infoRunnable, Constants.REGULAR_INTERVAL);
            if (CurrentState.getBoolFromPref(Keys.Prefs.KEEPSCREENON)) Util.keepScreenOn(this);
        } catch (Throwable throwable){
            try {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } catch (Exception ex) {}
        }
    }

    /**
     * Each link view carries its URL in its tag, while the hotline view gets no tag, so onClick
     * can tell them apart by a null tag.
     */
    private void init() {
        View silknet_link = findViewById(R.id.silknet_link);
        View priletra_link = findViewById(R.id.priletra_link);
        View hotline = findViewById(R.id.hotline);
        if (silknet_link != null){
            silknet_link.setTag(Util.getStrFromResById(this, R.string.silknet_link));
            silknet_link.setOnClickListener(this);
        }
        if (priletra_link != null){
            priletra_link.setTag(Util.getStrFromResById(this, R.string.priletra_link));
            priletra_link.setOnClickListener(this);
        }
        if (hotline != null)
            hotline.setOnClickListener(this);
        String version = Util.getStrFromResById(this, R.string.APPVersionName);
        String silkRemoteVersion = Util.getStrFromResById(this, R.string.silkRemoteVersion);
        // If either resource string is missing, the version label keeps whatever the layout gives
        // it.
        if (version == null || silkRemoteVersion == null) return;
        TextView version_name = (TextView) findViewById(R.id.version_name);
        if (version_name != null)
            version_name.setText(silkRemoteVersion + " " + version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared on leaving so openingAbout reads false once this screen is gone; the up button
        // also reaches here through onOptionsItemSelected.
        Statics.openingAbout = false;
    }

    @Override
    public void onClick(View v) {
        Object link = v.getTag();
        // A null tag means the hotline view, which opens the dialer with a fixed tel: URI; tagged
        // views open their URL with ACTION_VIEW.
        if (link == null)
            try {
                String uri = "tel:+15550100100";
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                startActivity(intent);
            } catch (Exception e){}
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link.toString()));
            startActivity(intent);
        }
    }
}
