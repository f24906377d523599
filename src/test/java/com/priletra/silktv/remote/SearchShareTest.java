/*
 * Exercises search, VOD, sharing a moment and opening shared links through the real MainActivity
 * and Search activities, while Phone serves the box and Phone.web the web side. The private
 * helpers form a chain. openSearch starts Search from the menu. search types a query and waits for
 * both the row count and the hidden progress view. row scrolls a result into view, and switches
 * taps it and waits for the exact request at the box and for Search to finish. Every box wait
 * counts only requests after a mark taken from box.requests().size(), so an identical earlier
 * request in the same test cannot satisfy it. openFrames and framesFromPixUrl open the share popup
 * and collect its frame bitmaps.
 */
package com.priletra.silktv.remote;

import static com.priletra.silktv.remote.Phone.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.fragments.EPG;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.Constants;
import com.priletra.silktv.remote.util.ProgramUnit;
import com.priletra.silktv.remote.util.SearchUnit;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 13: search, VOD, sharing a moment and opening a shared link. */
@RunWith(RobolectricTestRunner.class)
public class SearchShareTest {

    /** The box stand-in keeps its state between tests: back to the first channel, live. */
    @After
    public void leave() throws Exception {
        // The click is made only while a session and a channel list still exist. Its request is
        // awaited past a fresh mark, so an older identical request does not count.
        if (CurrentState.isConnected() && Channels.getInstance() != null) {
            int mark = box.requests().size();
            Channels.getInstance().getListView().performItemClick(null, 0, 0);
            waitForBox(mark, "chan 1:0000000000000000", null);
        }
        Phone.leave();
    }

    @Test
    public void searchListsPagesAndSwitches() throws Exception {
        MainActivity main = Phone.pair();
        Search search = openSearch(main);
        // news gives 11 rows: ten results and a loadMore row at position 10. Tapping that row
        // replaces it with the next page, for 12 epg rows in all.
        search(search, "news", 11);
        assertEquals(search.getString(R.string.loadMore), name(row(search, 10)));
        row(search, 10).performClick();
        Phone.waitFor("the next page", () -> types().equals(Collections.nCopies(12, "epg")));
        // A query with no match gives one searchFailed row, and an empty query gives no rows.
        search(search, "zzz", 1);
        assertEquals(search.getString(R.string.searchFailed), name(row(search, 0)));
        search(search, "", 0);

        String session = CurrentState.getSearchId();
        // With the web sessions expired, the next search must still succeed and run under a new
        // search id.
        Phone.web.expireSessions();
        search(search, "ch", 8);
        assertNotEquals(session, CurrentState.getSearchId());
        // The mixed results come in this order: one channel, six programmes, then one VOD.
        assertEquals(Arrays.asList("channel", "epg", "epg", "epg", "epg", "epg", "epg", "vod"), types());
        assertEquals("First Channel", name(row(search, 0)));
        // The third row's programme airs on three dates. Tapping it opens a date selector in the
        // global popup, and picking the second date switches to channel 2 at that date's time.
        List<Long> dates = Search.getData().get(2).getEpg().getEpgDates();
        assertEquals(3, dates.size());
        row(search, 2).performClick();
        RecyclerView selector = (RecyclerView) Statics.globalPopup.findViewById(R.id.epgSearchResRecyclerView);
        Phone.waitFor("the date rows", () -> selector.getChildCount() == 3);
        switches(search, selector.findViewHolderForAdapterPosition(1).itemView,
                "chan 2:" + MHelper.MTimeToString(dates.get(1)));

        // A programme with no date list switches straight to its begin time on channel 1.
        search = openSearch(main);
        search(search, "cup", 6);
        ProgramUnit cup = Search.getData().get(0).getEpg();
        assertNull(cup.getEpgDates());
        switches(search, row(search, 0), "chan 1:" + MHelper.MTimeToString(cup.getBeg()));

        search = openSearch(main);
        // A channel row switches to that channel with an all-zero time part.
        search(search, "ch", 8);
        switches(search, row(search, 0), "chan 1:0000000000000000");
    }

    @Test
    public void aSearchThatReplacesARunningOneShowsItsOwnRows() throws Exception {
        Search search = openSearch(Phone.pair());
        search(search, "news", 11);
        // ch is tapped without waiting for its rows, so two loads overlap.
        tap(search, "ch");
        // The first load ends in the background; its result does not reach the main thread.
        Statics.tasks.get(Statics.tasks.size() - 1).get(20, TimeUnit.SECONDS);
        // cup must then show only its own rows; a late result from the earlier load would put
        // other names in the list.
        search(search, "cup", 6);
        // Phone.later lets one more second pass, so any late delivery lands before the rows are
        // checked.
        Phone.later(1);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.mainSearchRecyclerView);
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("Cup Final", name(list.getChildAt(i)));
        }
    }

    @Test
    public void vodWithInfoShowsItAndPlaysOtherSourcesPlayAtOnce() throws Exception {
        MainActivity main = Phone.pair();
        Search search = openSearch(main);
        // road gives two rows. The first has VOD info, so tapping it opens a popup with its name,
        // genre, cast and a loaded logo bitmap.
        search(search, "road", 2);
        row(search, 0).performClick();
        Phone.waitFor("the VOD info", () -> Statics.globalPopup != null && Statics.globalPopup.isShowing()
                && Statics.globalPopup.findViewById(R.id.vodName) != null);
        Dialog info = Statics.globalPopup;
        assertEquals("The Long Road", text(info.findViewById(R.id.vodName)));
        assertEquals("Drama", text(info.findViewById(R.id.vodGenre)));
        assertEquals("N. Beridze, G. Kapanadze", text(info.findViewById(R.id.vodCast)));
        assertNotNull(((BitmapDrawable) ((ImageView) info.findViewById(R.id.vodLogo)).getDrawable()).getBitmap());
        // The popup's switch button sends the vod request, closes Search and leaves the main pager
        // on the remote page 0.
        switches(search, info.findViewById(R.id.switchVOD), "vod 200000001 1");
        assertEquals(0, main.getViewPager().getCurrentItem());

        search = openSearch(main);
        // maths gives a VOD that plays straight from its row. No new popup is created, shown by
        // globalPopup still holding the same object.
        search(search, "maths", 1);
        switches(search, row(search, 0), "vod 200000002 2");
        assertSame(info, Statics.globalPopup);
    }

    @Test
    public void shareOffersTheFramesAroundNowAndSharesTheLink() throws Exception {
        MainActivity main = Phone.pair();
        // The share item is visible, but the first click finds no app that takes the link and only
        // shows the noShare toast.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menuShare).isVisible());
        shadowOf(main).clickMenuItem(R.id.menuShare);
        Phone.waitFor("noShare", () -> main.getString(R.string.noShare).equals(ShadowToast.getTextOfLatestToast()));

        // openFrames registers such an app, so this time the frames popup opens.
        Dialog frames = openFrames(main);
        // The shown time starts at the current second. leftTime steps back one second, and a left
        // step followed by a right step returns to the same second.
        long now = MHelper.GetDateTime64(CurrentState.getTime());
        assertEquals(format("HH:mm:ss", now), text(frames.findViewById(R.id.date)));
        frames.findViewById(R.id.leftTime).performClick();
        assertEquals(format("HH:mm:ss", now - 1000), text(frames.findViewById(R.id.date)));
        frames.findViewById(R.id.leftTime).performClick();
        frames.findViewById(R.id.rightTime).performClick();
        assertEquals(format("HH:mm:ss", now - 1000), text(frames.findViewById(R.id.date)));
        // All frames must load before the link is shared.
        framesFromPixUrl(frames);

        // lastShare starts a chooser whose inner intent's text is SHARE_LINK, the channel id, a
        // colon and the shown time as yyyyMMddHHmmss.
        frames.findViewById(R.id.lastShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String at = format("yyyyMMddHHmmss", now - 1000);
        assertEquals(Constants.SHARE_LINK + CurrentState.getChannel().getId() + ":" + at,
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser's result is handed back as the system would.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);

        // Stepping on: at the live second the later ones are blocked, and the shown second stays.
        Dialog live = openFrames(main);
        // Fifteen right steps from now: each step must keep or advance the page. Drawing the
        // window after each step runs the popup's drawing code as on screen.
        ViewPager pager = (ViewPager) live.findViewById(R.id.timeViewPager);
        for (int i = 0; i < 15; i++) {
            int shown = pager.getCurrentItem();
            live.findViewById(R.id.rightTime).performClick();
            Phone.later(1);
            live.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
            assertTrue(pager.getCurrentItem() >= shown);
        }
        // The steps end on the adapter's last page.
        assertEquals(pager.getCurrentItem() + 1, pager.getAdapter().getCount());
        live.dismiss();
    }

    @Test
    public void theSameMomentOnAnotherChannelShowsThatChannelsFrames() throws Exception {
        MainActivity main = Phone.pair();
        // An hour back lies in the past, where both channels have frames at the same moment.
        long hourAgo = System.currentTimeMillis() - 3600000;
        String at = format("yyyyMMddHHmmss", hourAgo);
        List<Bitmap> first = framesAt(main, "1", "First Channel", at, hourAgo);
        List<Bitmap> second = framesAt(main, "2", "Sports One", at, hourAgo);
        // sameAs compares pixels, so no frame of the second channel may equal any frame of the
        // first in content.
        assertTrue(second.stream().noneMatch(frame -> first.stream().anyMatch(other -> other.sameAs(frame))));
    }

    /**
     * Feeds a pos extra to the running activity, switches through the link's switcher, and then
     * returns the bitmaps of the frames popup. The expected request appends 00 to the 14-digit
     * time, which gives the 16-digit form.
     */
    private static List<Bitmap> framesAt(MainActivity main, String channel, String name, String at, long time) throws Exception {
        Phone.screen.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("pos", channel + ":" + at));
        switchesFromTheLink(name, time, "chan " + channel + ":" + at + "00");
        Phone.settle();
        Dialog frames = openFrames(main);
        List<Bitmap> shown = framesFromPixUrl(frames);
        frames.dismiss();
        return shown;
    }

    @Test
    public void aSharedLinkOpensTheSwitcherAndSwitches() throws Exception {
        String pin = box.pin(); // Phone starts the stand-ins before the app asks for its config
        long hourAgo = System.currentTimeMillis() - 3600000;
        String at = format("yyyyMMddHHmmss", hourAgo);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SHARE_LINK + "2:" + at));
        // The app is launched with the link and paired only afterwards, and the switcher for
        // channel 2 must still appear.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, link).setup();
        Phone.typePin(pin);
        switchesFromTheLink("Sports One", hourAgo, "chan 2:" + at + "00");
        // A programme still to come: its switch sets the time on the main thread afterwards.
        app.get().getViewPager().setCurrentItem(2);
        Phone.settle();
        // Pulling the guide from the bottom loads the next day, requested as epg for channel 2 at
        // that day's midnight.
        EPG.getInstance().onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        Phone.waitForBox("epg 2:" + format("yyyyMMdd", hourAgo + 86400000) + "00000000");
        Phone.settle();
        ListView guide = EPG.getInstance().getListView();
        // Row 1 of the loaded guide is switched to, and the request carries that programme's begin
        // time.
        long begin = ((ProgramUnit) guide.getItemAtPosition(1)).getBeg();
        guide.performItemClick(null, 1, 1);
        Phone.waitForBox("chan 2:" + MHelper.MTimeToString(begin));
        Phone.settle();

        // A cut link (its time part short) is dropped, and the next link still works.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SHARE_LINK + "2:2026")));
        // The app is running with its channel list loaded when the next link arrives.
        long earlier = hourAgo - 60000;
        // One minute earlier than the first link, so the app's time can be seen to change.
        at = format("yyyyMMddHHmmss", earlier);
        app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("pos", "4:" + at));
        switchesFromTheLink("Kids Land", earlier, "chan 4:" + at + "00");
        Phone.settle();
        // Only hour and minute are compared, since the app's time moves on during the waits.
        assertEquals(format("HH:mm", earlier), format("HH:mm", MHelper.GetDateTime64(CurrentState.getTime())));
    }

    /**
     * Waits for the switcher of the named channel and checks that its date ends with the link's
     * time as HH : mm : ss. It then taps switchChan and waits for the request past a fresh mark.
     */
    private static void switchesFromTheLink(String channel, long time, String request) throws Exception {
        Phone.waitFor("the switcher of " + channel, () -> switcher() != null
                && channel.equals(text(switcher().findViewById(R.id.chanName))));
        assertTrue(text(switcher().findViewById(R.id.switcherChanDate)).endsWith(format("HH : mm : ss", time)));
        int mark = box.requests().size();
        switcher().findViewById(R.id.switchChan).performClick();
        waitForBox(mark, request, null);
    }

    private static Dialog switcher() {
        // The latest dialog counts only while it is showing and has a chanName view; otherwise
        // null, which the waits read as not yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.chanName) != null ? dialog : null;
    }

    /** Opens the frames popup from the share menu, with an app that takes the link. */
    private static Dialog openFrames(MainActivity main) throws Exception {
        // A component with a SEND text/plain filter makes the package manager report an app for
        // the link. addActivityIfNotPresent lets each test call this more than once.
        ComponentName app = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, send);
        shadowOf(main).clickMenuItem(R.id.menuShare);
        Phone.waitFor("the frames", () -> Statics.globalPopup != null && Statics.globalPopup.isShowing()
                && Statics.globalPopup.findViewById(R.id.timeViewPager) != null);
        return Statics.globalPopup;
    }

    /** Waits for every page's frame from pix_url and gives them. */
    private static List<Bitmap> framesFromPixUrl(Dialog frames) throws Exception {
        ViewGroup pages = (ViewGroup) frames.findViewById(R.id.timeViewPager);
        // A page counts as loaded once its pix image holds a bitmap 40 pixels wide.
        Phone.waitFor("the frames from pix_url", () -> pages.getChildCount() > 0
                && IntStream.range(0, pages.getChildCount()).allMatch(i -> width(pages.getChildAt(i)) == 40));
        return IntStream.range(0, pages.getChildCount()).mapToObj(i -> ((BitmapDrawable) ((ImageView) pages.getChildAt(i)
                .findViewById(R.id.pix)).getDrawable()).getBitmap()).collect(Collectors.toList());
    }

    private static Search openSearch(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menuSearch);
        // Robolectric records the started intent instead of launching the activity, so the intent
        // is built into a Search activity here.
        return Robolectric.buildActivity(Search.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Types the query into the field (focused, as a tap leaves it) and taps search. */
    private static void tap(Search search, String query) {
        EditText field = (EditText) search.findViewById(R.id.mainSearcheditText);
        shadowOf(search).setCurrentFocus(field);
        field.setText(query);
        search.findViewById(R.id.mainSearchbutton).performClick();
    }

    private static void search(Search search, String query, int rows) throws Exception {
        tap(search, query);
        // Both checks are needed: the row count alone could match the data of the previous query
        // while its progress view still shows.
        Phone.waitFor(rows + " rows for \"" + query + "\"", () -> Search.getData().size() == rows
                && search.findViewById(R.id.searchProgress).getVisibility() == View.GONE);
    }

    private static View row(Search search, int position) throws Exception {
        RecyclerView list = (RecyclerView) search.findViewById(R.id.mainSearchRecyclerView);
        // RecyclerView creates holders only for rows near the visible area, so the list is
        // scrolled first and the holder polled until it is laid out.
        list.scrollToPosition(position);
        Phone.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view and waits for the request at the box and the search screen to close. */
    private static void switches(Search search, View view, String request) throws Exception {
        int mark = box.requests().size();
        view.performClick();
        waitForBox(mark, request, search);
    }

    private static void waitForBox(int mark, String request, Activity closing) throws Exception {
        Phone.waitFor("\"" + request + "\" at the box", () -> {
            List<String> requests = box.requests();
            // Only requests after mark count. When closing is given, its activity must also be
            // finishing.
            return requests.subList(mark, requests.size()).contains(request)
                    && (closing == null || closing.isFinishing());
        });
    }

    private static List<String> types() {
        return Search.getData().stream().map(SearchUnit::getType).collect(Collectors.toList());
    }

    private static String name(View row) {
        return text(row.findViewById(R.id.mainSearchName));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int width(View page) {
        Drawable frame = ((ImageView) page.findViewById(R.id.pix)).getDrawable();
        // Any drawable that is not a BitmapDrawable counts as width 0, so empty pages never pass
        // the 40-pixel check.
        return frame instanceof BitmapDrawable ? ((BitmapDrawable) frame).getBitmap().getWidth() : 0;
    }

    private static String format(String pattern, long time) {
        // Formats in the JVM's default time zone, the one the app's own time text is compared
        // against.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
