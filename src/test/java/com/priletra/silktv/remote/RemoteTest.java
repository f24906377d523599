/*
 * Drives the app end to end under Robolectric against the box that Phone serves. Each test pairs
 * or opens the app, acts on real views, and then polls with Phone.waitFor or Phone.waitForBox
 * until the box has logged the expected request string. Requests are matched as text such as "key
 * N", "connect K" or "chan id:time". Phone.count gives how many times one request has reached the
 * box, so a test can demand a rise by an exact amount. The app's state is static in CurrentState
 * and Channels, and each test hands it back through Phone.leave from the @After method.
 */
package com.priletra.silktv.remote;

import static com.priletra.silktv.remote.Phone.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.silktv.remote.fragments.Channels;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.util.ChannelUnit;
import com.priletra.silktv.remote.util.ConnectionTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 6: connecting, pairing, remote keys, the touch pad, text input and the channel list. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    @After
    public void leave() throws Exception {
        Phone.leave();
    }

    @Test
    public void startsAndConnectsWithTheStoredKey() throws Exception {
        // Pairing first leaves a stored key under stbcode, which the restart below must reuse
        // without asking for a PIN.
        Phone.pair();
        String key = CurrentState.getStringFromPref("stbcode", null);
        // The socket is dropped so that the activity opened next has to connect from scratch.
        ConnectionTask.disconnectSocket(true);
        // Waiting for the disconnected state keeps the old session's traffic from satisfying the
        // waits below.
        Phone.waitFor("the app to leave", () -> !CurrentState.isConnected());

        MainActivity main = Phone.open();
        // The box must see a connect request that carries exactly the key pairing stored.
        Phone.waitForBox("connect " + key);
        Phone.waitFor("the connection", CurrentState::isConnected);
        // The connecting view turning GONE marks the connected screen, and page 0 is the remote
        // with its OK button.
        Phone.waitFor("the connected screen", () -> main.getConnecting().getVisibility() == View.GONE);
        assertEquals(0, main.getViewPager().getCurrentItem());
        assertNotNull(main.findViewById(R.id.OK));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted while connected.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void pairsWithThePinAndRefusesAWrongOne() throws Exception {
        Phone.open();
        // The box does not accept this PIN, so the incorrectPin message must show and the app must
        // stay disconnected.
        Phone.typePin("0000");
        String incorrect = RuntimeEnvironment.getApplication().getString(R.string.incorrectPin);
        Phone.waitFor("incorrectPin", () -> incorrect.equals(Phone.popupMessage()));
        assertFalse(CurrentState.isConnected());

        // The error popup's button is clicked before the second try, which uses the PIN the box
        // itself holds.
        Phone.popup().findViewById(R.id.popupButton).performClick();
        Phone.typePin(box.pin());
        Phone.waitFor("the connection", CurrentState::isConnected);
        // A successful pairing stores a key of 32 characters under stbcode.
        assertEquals(32, CurrentState.getStringFromPref("stbcode", "").length());
    }

    @Test
    public void remoteButtonsSendTheirKeys() throws Exception {
        MainActivity main = Phone.pair();
        // OK sends key 43605, which the touch-pad test also counts as an OK.
        main.findViewById(R.id.OK).performClick();
        Phone.waitForBox("key 43605");

        View volumeUp = main.findViewById(R.id.volumeUp);
        // ACTION_DOWN with no ACTION_UP is a held key, so the volume-up code must repeat. Three
        // sends prove a repeat rather than a single press.
        Phone.touch(volumeUp, MotionEvent.ACTION_DOWN, 1, 1);
        Phone.waitFor("the held key to repeat", () -> Phone.count("key 47685") >= 3);
        Phone.touch(volumeUp, MotionEvent.ACTION_UP, 1, 1);

        // The label is compared with its own earlier text, so the test holds whatever the mute
        // label starts as.
        TextView mute = (TextView) main.findViewById(R.id.mute);
        String before = mute.getText().toString();
        mute.performClick();
        Phone.waitForBox("key 45645");
        assertFalse(before.equals(mute.getText().toString()));
    }

    @Test
    public void touchPadSwipesSendArrowsAndATapSendsOk() throws Exception {
        MainActivity main = Phone.pair();
        View pad = main.findViewById(R.id.touchPad);
        // Down at (100,100) and a move to (100,60) is a 40-pixel upward drag, which must send its
        // arrow code.
        Phone.touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        Phone.touch(pad, MotionEvent.ACTION_MOVE, 100, 60);
        Phone.touch(pad, MotionEvent.ACTION_UP, 100, 60);
        Phone.waitForBox("key 42585");

        // The OK count before the tap must rise by exactly one, so a tap that also fires as a
        // swipe, or sends twice, fails.
        int oks = Phone.count("key 43605");
        // Down and up at the same point with no move in between is a tap.
        Phone.touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        Phone.touch(pad, MotionEvent.ACTION_UP, 100, 100);
        Phone.waitFor("OK from a tap", () -> Phone.count("key 43605") == oks + 1);
    }

    @Test
    public void theBoxTextFieldOpensTheInputAndTypedTextReachesTheBox() throws Exception {
        MainActivity main = Phone.pair();
        // The keyboard control stays disabled until the text input is open.
        assertFalse(main.findViewById(R.id.keyboard).isEnabled());
        main.findViewById(R.id.search).performClick();
        EditText input = main.getTextToSend();
        Phone.waitFor("the text input", () -> input.getVisibility() == View.VISIBLE);
        assertTrue(main.findViewById(R.id.keyboard).isEnabled());

        // No send button is pressed: setting the field's text alone must carry it to the box.
        input.setText("news");
        Phone.waitFor("the text at the box", () -> "news".equals(box.text()));
        main.findViewById(R.id.back).performClick();
        Phone.waitFor("the input to close", () -> input.getVisibility() == View.GONE);
    }

    @Test
    public void channelListMarksTheCurrentChannelAndSwitchesIt() throws Exception {
        MainActivity main = Phone.pair();
        // The channel list is reached through the fragment's static instance; the box serves four
        // channels.
        ListView list = Channels.getInstance().getListView();
        int current = box.channel();
        assertEquals(4, list.getCount());
        int shown = Phone.position(list, current);
        // The row of the box's current channel must carry the curChannelBack colour.
        assertEquals(main.getResources().getColor(R.color.curChannelBack),
                ((ColorDrawable) list.getAdapter().getView(shown, null, list).getBackground()).getColor());

        // Picks a channel other than the current one: id 2 when the current is 1, otherwise id 1.
        int other = Phone.position(list, current == 1 ? 2 : 1);
        int target = ((ChannelUnit) list.getItemAtPosition(other)).getId();
        list.performItemClick(null, other, other);
        // Both the box's channel and a non-empty request log must be seen before the exact chan
        // request is awaited.
        Phone.waitFor("the switch", () -> box.channel() == target && !box.requests().isEmpty());
        Phone.waitForBox("chan " + target + ":0000000000000000");

        // Channel 3 is the one this test calls forSale. The request goes out, yet the app falls
        // back to the previous channel and the box stays on target.
        int forSale = Phone.position(list, 3);
        list.performItemClick(null, forSale, forSale);
        Phone.waitForBox("chan 3:0000000000000000");
        Phone.waitFor("the old channel back", () -> CurrentState.getChannel().getId() == target);
        assertEquals(target, box.channel());
    }
}
