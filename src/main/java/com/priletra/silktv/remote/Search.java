/*
 * Lets the user search content on the connected server: the typed text is stored in
 * Statics.searchText and a SEARCH signal is sent through ServerTask, and the static data list
 * feeds the RecyclerView. Results, query text and scroll position are static, so they outlive one
 * opening of the screen. Static helpers such as wait, refresh and disconected reach the open
 * screen through instance. Losing the connection sends the user back to a fresh MainActivity.
 */
package com.priletra.silktv.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priletra.silktv.remote.adapters.SearchAdapter;
import com.priletra.silktv.remote.custom.CustomRecyclerLayout;
import com.priletra.silktv.remote.custom.CustomRecyclerView;
import com.priletra.silktv.remote.custom.CustomViewPager;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.SearchUnit;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Search extends Activity implements View.OnClickListener, View.OnLayoutChangeListener, Runnable, TextView.OnEditorActionListener {
  private static Toast toast;
  private static Search instance;
  private View search, searchProgress, searchL;
  private EditText editText;
  private SearchAdapter adapter;
  /**
   * Shared across screen openings; refresh locks on this list object while the adapter is
   * notified.
   */
  private static List<SearchUnit> data = new ArrayList<SearchUnit>();
  /**
   * Index of the last visible row, updated by RecScroll and restored on layout; clearData resets
   * it to 0.
   */
  private static int position;
  private int searchQuant;
  private CustomRecyclerLayout linearLayoutManager;
  private RecScroll recScroll;
  private CustomRecyclerView recyclerView;
  public static void setToast(Toast toast){
    Search.toast = toast;
  }
  public void setAdapter(SearchAdapter adapter) {
    this.adapter = adapter;
    recyclerView.setAdapter(adapter);
  }
  public SearchAdapter getAdapter() {
    return adapter;
  }
  /**
   * Counts posted scroll restores so onLayoutChange stops after searchQuant of them.
   */
  private int needScroll = 0;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      instance = this;
      Util.initLang(this);
      setContentView(R.layout.search);
      Util.setUp(getActionBar());
      init();
      initRecyclerView();
      initEditText();
    } catch (Throwable throwable) {
      try {
        startActivity(new Intent(this, MainActivity.class));
        finish();
      } catch (Exception ex) {}
    }
  }
  private void init() {
    if (CurrentState.getBoolFromPref(Keys.Prefs.KEEPSCREENON)) {
      Util.keepScreenOn(this);
    }
    searchQuant = Util.getIntFromResById(MainActivity.getInstance(), R.integer.searchQuantity);
    // Allows five restores beyond the resource value; for example, a resource of 10 lets
    // onLayoutChange post up to 15 scroll restores.
    searchQuant += 5;
    searchL = findViewById(R.id.searchL);
    search = findViewById(R.id.mainSearchbutton);
    search.setOnClickListener(this);
    searchProgress = findViewById(R.id.searchProgress);
  }
  private void initRecyclerView() {
    recyclerView = (CustomRecyclerView) findViewById(R.id.mainSearchRecyclerView);
    linearLayoutManager = new CustomRecyclerLayout(this);
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(linearLayoutManager);
    // Reuses the static result list so earlier results show at once; a null list falls back to an
    // empty one.
    adapter = new SearchAdapter(data == null ? new ArrayList<SearchUnit>() : data);
    recyclerView.setAdapter(adapter);
    searchL.addOnLayoutChangeListener(this);
  }
  private void initEditText() {
    editText = (EditText) findViewById(R.id.mainSearcheditText);
    // A restored query is fully selected, so typing replaces it rather than appending.
    if (Statics.searchText != null && Statics.searchText.length() > 0) {
      editText.setText(Statics.searchText);
      editText.setSelection(Statics.searchText.length());
      editText.selectAll();
    }
    editText.setOnEditorActionListener(this);
    editText.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        clearToast();
        return false;
      }
    });
  }


  public void finishSearch() {
    MainActivity.closeOldActvity();
    startActivity(new Intent(this, MainActivity.class));
    finish();
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    onBackPressed();
    return super.onOptionsItemSelected(item);
  }
  /**
   * Returns true both when no search screen exists and when the connection is lost. In the second
   * case it hides the keyboard and returns to MainActivity, so a caller should stop on true.
   */
  public static boolean disconected() {
    if (instance != null) {
      if (!CurrentState.isConnected()) {
        try {
          Statics.inputMethodManager.hideSoftInputFromWindow(instance.editText.getWindowToken(), 0);
        } catch (Exception ex) {}
        instance.finishSearch();
        return true;
      }
      return false;
    }
    return true;
  }
  @Override
  public void onClick(View v) {
    clearToast();
    if (disconected()) return;
    if (editText == null) return;
    // A changed channel list or a missing search id first requests a new search id instead of
    // searching. The flag is cleared here, so a later click can search.
    if (Statics.channelsChanged || CurrentState.isSearchIdEmpty()){
      Statics.channelsChanged = false;
      ServerTask.ping(ServerSignal.LOAD_SEARCH_ID);
      Statics.inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } else {
      Editable e = editText.getText();
      if (e != null) {
        // The trimmed text is written back into the field and kept in Statics.searchText before
        // the SEARCH signal is sent.
        Statics.searchText = e.toString().trim();
        editText.setText(Statics.searchText);
        ServerTask.ping(ServerSignal.SEARCH);
        Statics.inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      }
    }
  }

  public static void wait(boolean b) {
    if (instance == null || instance.searchProgress == null) return;
    if (b) {
      instance.searchProgress.setVisibility(View.VISIBLE);
    } else {
      instance.searchProgress.setVisibility(View.GONE);
    }
  }
  public static Search getInstance() {
    return instance;
  }
  public static List<SearchUnit> getData() {
    return data;
  }

  public static void setData(List<SearchUnit> data) {
    Search.data = data;
  }
  public static void refresh() {
    // Does nothing while no search screen or adapter exists.
    if (instance == null ||  instance.adapter == null) return;
    try {
      synchronized (data) {
        instance.adapter.notifyDataSetChanged();
      }
    } catch (Exception ex) {}
  }
  public static void clearData() {
    if (data != null) data.clear();
    Statics.searchText = "";
    position = 0;
  }


  public static void finishVodSwitch() {
    if (instance != null) {
      instance.onBackPressed();
    }
    MainActivity ma = MainActivity.getInstance();
    if (ma != null) {
      CustomViewPager cvp = ma.getViewPager();
      if (cvp != null) {
        cvp.setCurrentItem(0);
      }
    }
  }
  private void clearToast() {
    if (toast != null) {
      try {
        toast.cancel();
        toast = null;
      } catch (Exception ex) {
      }
    }
  }

  @Override
  public void onBackPressed() {
    // A visible spinner means a search is still running, so ServerTask.searchText is set to null
    // before leaving.
    if (searchProgress != null && searchProgress.getVisibility() == View.VISIBLE)
      ServerTask.searchText = null;
    clearToast();
    try {
      Statics.inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    } catch (Exception ex) {}
    // Without a connection the previous screen is not resumed; finishSearch starts MainActivity
    // fresh instead.
    if (CurrentState.isConnected()) {
      super.onBackPressed();
    } else {
      finishSearch();
    }
  }
  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Each layout pass of the search area posts run to restore the saved scroll position, until
    // needScroll reaches searchQuant. After that, later layouts leave the list where the user put
    // it.
    if (needScroll < searchQuant) {
      recyclerView.post(this);
      needScroll++;
    }
  }
  @Override
  public void run() {
    recyclerView.scrollToPosition(position);
    // The scroll listener is attached once, on the first restore, and from then on scrolling
    // records the last visible position.
    if (recScroll == null) {
      recScroll = new RecScroll();
      recyclerView.setOnScrollListener(recScroll);
    }
  }
  private class RecScroll extends RecyclerView.OnScrollListener{
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      position = linearLayoutManager.findLastVisibleItemPosition();
    }

  }
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Because && binds tighter than ||, this fires for an Enter key event or for the Done action
    // even with a null event. Both act like pressing the search button, and returning false keeps
    // the default handling.
    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
      search.performClick();
    }
    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Does the same cleanup as onBackPressed when the screen is destroyed mid-search. Clearing
    // instance makes wait and refresh do nothing and makes disconected return true.
    if (searchProgress != null && searchProgress.getVisibility() == View.VISIBLE) {
      ServerTask.searchText = null;
    }
    instance = null;
    Util.clearDialog(Statics.globalPopup);
  }

}
