package com.priletra.silktv.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainScreenShowsItsPagerAndDrawerAndTheOtherScreensOpen() {
        MainActivity main = Phone.open();
        assertNotNull(main.getViewPager().getAdapter());
        assertNotNull(main.findViewById(R.id.navigationDrawer));
        assertOpens(About.class, R.id.version_name);
        assertOpens(Settings.class, R.id.radioGroupLanguage);
        assertOpens(Search.class, R.id.mainSearchRecyclerView);
    }

    private static void assertOpens(Class<? extends Activity> screen, int viewId) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertFalse(screen.getSimpleName(), activity.isFinishing());
        assertNotNull(screen.getSimpleName(), activity.findViewById(viewId));
    }
}
