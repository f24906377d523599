package com.priletra.silktv.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.util.ChannelUnit;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: runs the app the way a phone would, against the stand-ins that stubs/start.sh
 * starts (mvn surefire:test -Dtest=Launcher -Dlaunch.pin=.. -Dlaunch.seconds=..). It opens
 * MainActivity from the manifest's launcher intent and runs its looper for the seconds given,
 * Robolectric's clock following real time; it types the PIN into the PIN popup when one shows,
 * then prints what the screen shows and saves a screenshot of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void run() throws Exception {
        String pin = System.getProperty("launch.pin", "");
        long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 30);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        boolean typed = false;
        for (long last = System.currentTimeMillis(); System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText pinField = dialog == null || !dialog.isShowing() ? null : (EditText) dialog.findViewById(R.id.popupPin);
            if (!typed && pinField != null && pinField.getVisibility() == View.VISIBLE) {
                System.out.println("launcher: typing the PIN " + pin);
                pinField.setText(pin);
                dialog.findViewById(R.id.popupButton).performClick();
                typed = true;
            }
        }
        printScreen(main);
        View window = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher: screenshot in target/screen.png");
    }

    private static void printScreen(MainActivity main) {
        System.out.println("launcher: connected " + CurrentState.isConnected() + ", user " + CurrentState.getUserId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.popupMessage) != null) {
            System.out.println("launcher: popup \"" + ((TextView) dialog.findViewById(R.id.popupMessage)).getText() + "\"");
        }
        Channels channels = Channels.getInstance();
        ListView list = channels == null ? null : channels.getListView();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            ChannelUnit channel = (ChannelUnit) list.getItemAtPosition(i);
            System.out.println("launcher: channel " + channel + (channel.equals(CurrentState.getChannel()) ? "  <- current" : "")
                    + (channel.isForSale() ? "  (for sale)" : ""));
        }
    }
}
