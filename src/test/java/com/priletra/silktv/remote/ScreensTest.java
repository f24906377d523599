package com.priletra.silktv.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainScreenStartsFromTheLauncherAndAsksForAPin() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertNotNull(main.getViewPager().getAdapter());
        assertNotNull(main.findViewById(R.id.navigationDrawer));
        Dialog pin = null;
        for (int i = 0; i < 200 && pin == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.popupPin) != null
                    && dialog.findViewById(R.id.popupPin).getVisibility() == View.VISIBLE) {
                pin = dialog;
            }
            Thread.sleep(50);
        }
        assertNotNull("PIN popup", pin);
    }

    @Test
    public void aboutSettingsAndSearchOpenWithTheirLayouts() {
        Robolectric.buildActivity(MainActivity.class).setup();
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
