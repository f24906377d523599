package com.priletra.silktv.remote;

import static com.priletra.silktv.remote.Phone.box;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.fragments.EPG;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.util.ProgramUnit;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Data;

/** Jobs 7 to 9: a channel's programme guide, its days, and going to a time. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void channelArrowOpensItsGuideAndAProgrammeSwitchesToItsBegin() throws Exception {
        MainActivity main = Phone.pair();
        main.getViewPager().setCurrentItem(1);
        Phone.waitFor("the guide page", () -> EPG.getInstance() != null);
        Phone.settle();
        ListView channels = Channels.getInstance().getListView();
        View row = channels.getAdapter().getView(Phone.position(channels, 4), null, channels);
        row.findViewById(R.id.arrow_right).performClick();
        Phone.waitForBox("epg 4:" + day(LocalDate.now()));
        assertEquals(2, main.getViewPager().getCurrentItem());

        ListView guide = EPG.getInstance().getListView();
        Phone.waitFor("channel 4's guide", () -> guide.getCount() > 10
                && ((ProgramUnit) guide.getItemAtPosition(0)).getChannelId() == 4);
        ProgramUnit programme = (ProgramUnit) guide.getItemAtPosition(2);
        guide.performItemClick(null, 2, 2);
        Phone.waitFor("the box at the programme's begin", () -> box.channel() == 4 && box.time() != null
                && Data.pack(box.time()) == programme.getBeg());

        main.findViewById(R.id.back_to_channels).performClick();
        assertEquals(1, main.getViewPager().getCurrentItem());
    }

    @Test
    public void dayPopupAndPullsLoadOtherDaysAndTheCurrentProgrammeBringsItsDayBack() throws Exception {
        MainActivity main = Phone.pair();
        int channel = box.channel();
        main.getViewPager().setCurrentItem(2);
        Phone.waitFor("today's guide", () -> EPG.getInstance() != null && EPG.getInstance().getListView().getCount() > 10);
        Phone.settle();

        main.findViewById(R.id.date).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        LocalDate before = LocalDate.now().minusDays(2);
        ((DatePicker) days.findViewById(R.id.epgDatePicker)).updateDate(before.getYear(), before.getMonthValue() - 1,
                before.getDayOfMonth());
        days.findViewById(R.id.epgGoTo).performClick();
        Phone.waitForBox("epg " + channel + ":" + day(before));
        Phone.settle();

        EPG.getInstance().onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        Phone.waitForBox("epg " + channel + ":" + day(before.plusDays(1)));
        Phone.settle();
        EPG.getInstance().onRefresh(SwipyRefreshLayoutDirection.TOP);
        Phone.waitFor("the day before again", () -> Phone.count("epg " + channel + ":" + day(before)) == 2);
        Phone.settle();

        View current = main.findViewById(R.id.currentEPG);
        Phone.waitFor("the current programme", () -> current.getVisibility() == View.VISIBLE);
        current.performClick();
        ListView guide = EPG.getInstance().getListView();
        Phone.waitFor("the guide of the day being watched", () -> current.getVisibility() == View.GONE && guide.getCount() > 0
                && MHelper.GetDay64(CurrentState.getTime()) == MHelper.GetDay64(((ProgramUnit) guide.getItemAtPosition(0)).getBeg()));
    }

    @Test
    public void goToTimeSwitchesTheCurrentChannelToTheChosenTime() throws Exception {
        MainActivity main = Phone.pair();
        main.getViewPager().setCurrentItem(1);
        main.findViewById(R.id.goToTime).performClick();
        Phone.waitFor("the time popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.seekTime) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        LocalDateTime to = LocalDate.now().minusDays(1).atTime(9, 5);
        ((DatePicker) popup.findViewById(R.id.datePicker)).updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
        TimePicker time = (TimePicker) popup.findViewById(R.id.seekTime);
        time.setHour(9);
        time.setMinute(5);
        int channel = box.channel();
        popup.findViewById(R.id.btnGoTo).performClick();
        Phone.waitFor("the box at 09:05 yesterday", () -> to.equals(box.time()));
        assertEquals(channel, box.channel());
    }

    private static String day(LocalDate day) {
        return day.format(DateTimeFormatter.BASIC_ISO_DATE) + "00000000";
    }
}
