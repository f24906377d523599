/*
 * Checks helpers that need no box: MHelper's packed times and their calendar arithmetic,
 * EPGLoaderData's day keys and scroll positions, and DeepLink's parsing of shared links from an
 * extra or a URI. EPGLoaderData and DeepLink keep their results in static state. Each assertion
 * therefore reads what the constructor or setData call just before it left there.
 */
package com.priletra.silktv.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.priletra.silktv.remote.helper.DeepLink;
import com.priletra.silktv.remote.helper.EPGLoaderData;
import com.priletra.silktv.remote.helper.MHelper;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.Constants;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the guide, the switches and the shared links rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void timesPackAndShiftAcrossMonthAndYearEnds() {
        long newYear = MHelper.GetTime64(2027, 1, 1, 0, 0, 0, 0);
        // GetTime64 normalises overflowing fields: second 60 after 23:59 on 31 December carries
        // through minute, hour, day, month and year to 1 January 2027.
        assertEquals(newYear, MHelper.GetTime64(2026, 12, 31, 23, 59, 60, 0));
        assertEquals(2027, MHelper.GetYear64(newYear));
        assertEquals(1, MHelper.GetMonth64(newYear));
        // Hour 24 moves to the next day. After 28 February that is the 29th in the leap year 2024,
        // but 1 March in 2023.
        assertEquals(MHelper.GetTime64(2024, 2, 29, 0, 0, 0, 0), MHelper.GetTime64(2024, 2, 28, 24, 0, 0, 0));
        assertEquals(MHelper.GetTime64(2023, 3, 1, 0, 0, 0, 0), MHelper.GetTime64(2023, 2, 28, 24, 0, 0, 0));
        // 1900 is divisible by 100 but not by 400, so it is not a leap year, and 29 February
        // becomes 1 March.
        assertEquals(MHelper.GetTime64(1900, 3, 1, 0, 0, 0, 0), MHelper.GetTime64(1900, 2, 29, 0, 0, 0, 0));

        // timeShift64 adds an amount to a Calendar field. A day back from New Year 2027 is 31
        // December 2026, and 120 minutes after 23:30 on 28 February 2026 is 01:30 on 1 March.
        assertEquals(MHelper.GetTime64(2026, 12, 31, 0, 0, 0, 0), MHelper.timeShift64(newYear, Calendar.DAY_OF_MONTH, -1));
        assertEquals(MHelper.GetTime64(2026, 3, 1, 1, 30, 0, 0),
                MHelper.timeShift64(MHelper.GetTime64(2026, 2, 28, 23, 30, 0, 0), Calendar.MINUTE, 120));

        long time = MHelper.GetTime64(2026, 12, 16, 10, 30, 5, 0);
        // A packed time converts to epoch milliseconds and back unchanged.
        assertEquals(time, MHelper.GetTime64Date(new Date(MHelper.GetDateTime64(time))));
        // The string form has 16 digits, yyyyMMddHHmmss plus two more (here 00). A 14-digit string
        // is rejected as 0.
        assertEquals("2026121610300500", MHelper.MTimeToString(time));
        assertEquals(time, MHelper.StringToMTime("2026121610300500"));
        assertEquals(0, MHelper.StringToMTime("20261216103005"));
    }

    @Test
    public void guideDaysHaveTheirKeysAndTodayIsZero() {
        // A guide-day key is that day's midnight in string form, so 22:10 on 5 March 2026 gives
        // 2026030500000000.
        assertEquals("2026030500000000", EPGLoaderData.genEPGDate(MHelper.GetTime64(2026, 3, 5, 22, 10, 0, 0)));

        ChannelUnit channel = new ChannelUnit();
        // A new ChannelUnit gives the date key "0". Once the channel has a time, the key becomes
        // that day's midnight.
        new EPGLoaderData(channel);
        assertEquals("0", EPGLoaderData.getDate());
        channel.setTime(MHelper.GetTime64(2025, 1, 9, 8, 0, 0, 0));
        new EPGLoaderData(channel);
        assertEquals("2025010900000000", EPGLoaderData.getDate());

        // The year-month-day constructor sets the time to that midnight. 9 January 2025 scrolls to
        // position 1 and today to position 2.
        new EPGLoaderData(2025, 1, 9);
        assertEquals(MHelper.GetTime64(2025, 1, 9, 0, 0, 0, 0), EPGLoaderData.getTime());
        assertEquals(1, EPGLoaderData.getScrollPosition());
        LocalDate today = LocalDate.now();
        new EPGLoaderData(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        assertEquals(2, EPGLoaderData.getScrollPosition());
    }

    @Test
    public void sharedLinksGiveTheirChannelAndTimeOnce() {
        // The pos extra is a channel id and a 14-digit time joined by a colon. setData parses it
        // and then removes the extra, so the same intent cannot yield the link twice.
        Intent extra = new Intent().putExtra("pos", "12:20261216103005");
        DeepLink.setData(extra);
        assertEquals(12, DeepLink.getData().getId());
        assertEquals(MHelper.GetTime64(2026, 12, 16, 10, 30, 5, 0), DeepLink.getData().getTime());
        assertFalse(extra.hasExtra("pos"));

        DeepLink.clear();
        // A view intent whose URI is SHARE_LINK followed by the same id:time form is parsed the
        // same way.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SHARE_LINK + "7:20260101000000"));
        DeepLink.setData(link);
        assertEquals(7, DeepLink.getData().getId());
        assertEquals(MHelper.GetTime64(2026, 1, 1, 0, 0, 0, 0), DeepLink.getData().getTime());
        // After clear, setting the very same view intent again leaves the data empty, so each link
        // is taken only once.
        DeepLink.clear();
        DeepLink.setData(link);
        assertTrue(DeepLink.isEmpty());

        // A pos value with no time part is dropped.
        DeepLink.setData(new Intent().putExtra("pos", "12"));
        assertTrue(DeepLink.isEmpty());
    }
}
