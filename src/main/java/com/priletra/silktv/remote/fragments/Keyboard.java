/*
 * Builds a TV remote screen in which each button sends one fixed numeric key code to a server
 * through ServerTask.ping with ServerSignal.KEY_PRESS. onCreateView inflates the layout. It wires
 * tap buttons to onClick and the press-and-hold buttons (volume and the four arrows) to onTouch.
 * It attaches the digit pad either inline or behind a dialog, depending on screen size. onClick
 * maps each view id to its code. onTouch puts the code in the shared Statics.keyToSend, sends it
 * on press and schedules Constants.keyRunnable until release. The newest instance is kept in a
 * static field so that static helpers, such as the keyboard-button toggles, can reach its views.
 */
package com.priletra.silktv.remote.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.SmartTVTouchListener;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.Constants;
import com.priletra.silktv.remote.util.ServerSignal;
import com.priletra.silktv.remote.util.ServerTask;
import com.priletra.silktv.remote.util.Util;

public class Keyboard extends Fragment implements View.OnClickListener,View.OnTouchListener {
    /**
     * Assigned in onCreateView, so it points at the most recently created view tree. It stays null
     * until the first onCreateView, and the static helpers then do nothing.
     */
    private static Keyboard instance;
    private View mainLayout;
    /**
     * Keeps only the views that methods other than onCreateView touch again. All other views are
     * looked up once, wired and forgotten.
     */
    private Views views=new Views();
    /**
     * Created only on normal or large screens and null otherwise. onDestroy hands it to
     * Util.clearDialog in both cases.
     */
    private Dialog numPadDialog;

    /**
     * Returns null on screens where onCreateView built no dialog.
     */
    public Dialog getNumPadDialog() {
        return numPadDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first: initKeyboardButton, called further down, reaches the keyboard view only
        // through this static field.
        instance = this;
        mainLayout = inflater.inflate(R.layout.keyboard, container, false);

        FragmentActivity activity = getActivity();

        // Volume and arrow views get touch listeners instead of click listeners, because onTouch
        // must react to press and release separately to repeat the key while held.
        views.volumUp = mainLayout.findViewById(R.id.volumeUp);
        views.volumUp.setOnTouchListener(this);
        views.volumeDown = mainLayout.findViewById(R.id.volumeDown);
        views.volumeDown.setOnTouchListener(this);
        views.leftNav = (TextView) mainLayout.findViewById(R.id.leftNav);
        Util.setFont(views.leftNav, activity, 1);
        views.leftNav.setOnTouchListener(this);
        views.rightNav = (TextView) mainLayout.findViewById(R.id.rightNav);
        views.rightNav.setOnTouchListener(this);
        Util.setFont(views.rightNav, activity, 1);
        views.upNav = (TextView) mainLayout.findViewById(R.id.upNav);
        views.upNav.setOnTouchListener(this);
        Util.setFont(views.upNav, activity, 1);
        views.downNav = (TextView) mainLayout.findViewById(R.id.downNav);
        views.downNav.setOnTouchListener(this);
        Util.setFont(views.downNav, activity, 1);

        // Only the font is set here. The click wiring for most of these ids follows below, while
        // volumeDown keeps the touch listener set above.
        Util.setFont((TextView) mainLayout.findViewById(R.id.rewind), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.playpause), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.forward), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.home), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.stop), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.keyboard), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.channelDown), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.volumeDown), activity, 1);
        Util.setFont((TextView) mainLayout.findViewById(R.id.mute), activity, 1);

        // Each of these ids has a case in onClick. An id wired here without a matching case would
        // still vibrate on tap but send nothing.
        mainLayout.findViewById(R.id.menu).setOnClickListener(this);
        mainLayout.findViewById(R.id.channelUp).setOnClickListener(this);
        mainLayout.findViewById(R.id.channelDown).setOnClickListener(this);
        mainLayout.findViewById(R.id.subs).setOnClickListener(this);
        mainLayout.findViewById(R.id.back).setOnClickListener(this);
        mainLayout.findViewById(R.id.info).setOnClickListener(this);
        mainLayout.findViewById(R.id.guide).setOnClickListener(this);
        mainLayout.findViewById(R.id.search).setOnClickListener(this);
        mainLayout.findViewById(R.id.OK).setOnClickListener(this);
        mainLayout.findViewById(R.id.rewind).setOnClickListener(this);
        mainLayout.findViewById(R.id.playpause).setOnClickListener(this);
        mainLayout.findViewById(R.id.forward).setOnClickListener(this);
        mainLayout.findViewById(R.id.home).setOnClickListener(this);
        mainLayout.findViewById(R.id.stop).setOnClickListener(this);
        mainLayout.findViewById(R.id.end).setOnClickListener(this);
        mainLayout.findViewById(R.id.record).setOnClickListener(this);
        mainLayout.findViewById(R.id.slow).setOnClickListener(this);
        mainLayout.findViewById(R.id.zoom).setOnClickListener(this);
        mainLayout.findViewById(R.id.red).setOnClickListener(this);
        mainLayout.findViewById(R.id.green).setOnClickListener(this);
        mainLayout.findViewById(R.id.yellow).setOnClickListener(this);
        mainLayout.findViewById(R.id.blue).setOnClickListener(this);
        // A single SmartTVTouchListener object serves as both the touch and the click listener for
        // the touch pad, so both kinds of event reach the same object and its state.
        SmartTVTouchListener touchPad = new SmartTVTouchListener();
        mainLayout.findViewById(R.id.touchPad).setOnTouchListener(touchPad);
        mainLayout.findViewById(R.id.touchPad).setOnClickListener(touchPad);

        // If any step in this block throws, the rest of the block is skipped. The layout is still
        // returned with whatever was wired before the throw.
        try {
            views.keyboard = mainLayout.findViewById(R.id.keyboard);
            views.keyboard.setOnClickListener(this);
            // Applies the enabled state from Statics.isButtonKeyboardEnabled through the static
            // instance, which is why views.keyboard is assigned on the line before.
            initKeyboardButton();
            views.mute = (TextView) mainLayout.findViewById(R.id.mute);
            views.mute.setOnClickListener(this);
            // Sets the initial mute label from CurrentState now that views.mute exists.
            setMute();


            // On normal or large screens the digits live in a dialog opened by numPudbutton.
            // Otherwise the digit, text and backspace views must be found in the main layout
            // itself.
            if (Util.isNormal(activity) || Util.isLarge(activity)) {
                // The dialog is built once here and reused on every tap of numPudbutton.
                numPadDialog = Util.create(activity, 0.8f, true, true, R.layout.num_pad);
                mainLayout.findViewById(R.id.numPudbutton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Views are looked up in the dialog at tap time, and the listeners are set
                        // again on each tap, replacing the earlier ones. If num0 is not found, the
                        // handler does nothing at all, not even show the dialog.
                        View num0 = numPadDialog
                                .findViewById(R.id.num0);
                        if (num0 != null) {
                            num0.setOnClickListener(Keyboard.this);
                            View num1 = numPadDialog
                                    .findViewById(R.id.num1);
                            num1.setOnClickListener(Keyboard.this);
                            View num2 = numPadDialog
                                    .findViewById(R.id.num2);
                            num2.setOnClickListener(Keyboard.this);
                            View num3 = numPadDialog
                                    .findViewById(R.id.num3);
                            num3.setOnClickListener(Keyboard.this);
                            View num4 = numPadDialog
                                    .findViewById(R.id.num4);
                            num4.setOnClickListener(Keyboard.this);
                            View num5 = numPadDialog
                                    .findViewById(R.id.num5);
                            num5.setOnClickListener(Keyboard.this);
                            View num6 = numPadDialog
                                    .findViewById(R.id.num6);
                            num6.setOnClickListener(Keyboard.this);
                            View num7 = numPadDialog
                                    .findViewById(R.id.num7);
                            num7.setOnClickListener(Keyboard.this);
                            View num8 = numPadDialog
                                    .findViewById(R.id.num8);
                            num8.setOnClickListener(Keyboard.this);
                            View num9 = numPadDialog
                                    .findViewById(R.id.num9);
                            num9.setOnClickListener(Keyboard.this);
                            View numText = numPadDialog
                                    .findViewById(R.id.text);
                            numText.setOnClickListener(Keyboard.this);
                            View bsp = numPadDialog
                                    .findViewById(R.id.bsp);
                            Util.setFont((TextView) bsp, activity, 1);
                            bsp.setOnClickListener(Keyboard.this);

                            // A failure to show is logged instead of thrown, so the click handler
                            // still returns normally.
                            try {
                                numPadDialog.show();
                            } catch (Exception e) {
                                Util.log("numPadDialog.show() : " + e.toString());
                            }
                            // Opening the pad cancels any toast held in Statics.backToast, and an
                            // error while cancelling is ignored.
                            try {
                                if (Statics.backToast != null)
                                    Statics.backToast.cancel();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            } else {
                // Same ids as the dialog branch, all routed to this fragment's onClick. A missing
                // id here throws and is caught by the outer catch.
                View num0 = mainLayout.findViewById(R.id.num0);
                num0.setOnClickListener(this);
                View num1 = mainLayout.findViewById(R.id.num1);
                num1.setOnClickListener(this);
                View num2 = mainLayout.findViewById(R.id.num2);
                num2.setOnClickListener(this);
                View num3 = mainLayout.findViewById(R.id.num3);
                num3.setOnClickListener(this);
                View num4 = mainLayout.findViewById(R.id.num4);
                num4.setOnClickListener(this);
                View num5 = mainLayout.findViewById(R.id.num5);
                num5.setOnClickListener(this);
                View num6 = mainLayout.findViewById(R.id.num6);
                num6.setOnClickListener(this);
                View num7 = mainLayout.findViewById(R.id.num7);
                num7.setOnClickListener(this);
                View num8 = mainLayout.findViewById(R.id.num8);
                num8.setOnClickListener(this);
                View num9 = mainLayout.findViewById(R.id.num9);
                num9.setOnClickListener(this);
                View numText = mainLayout.findViewById(R.id.text);
                numText.setOnClickListener(this);
                View bsp = mainLayout.findViewById(R.id.bsp);
                Util.setFont((TextView) bsp, activity, 1);
                bsp.setOnClickListener(this);

            }

        } catch (Exception e) {
        }
        return mainLayout;
    }

    /**
     * Picks one of the two helpers below from Statics.isButtonKeyboardEnabled. It can be called
     * before any view exists, in which case neither helper changes anything.
     */
    public static void initKeyboardButton() {
        if (Statics.isButtonKeyboardEnabled) {
            enableKeyboardButton();
        } else {
            disableKeyboardButton();
        }
    }

    /**
     * The null chain lets other classes call this before onCreateView has run or after the
     * instance has lost its views, without failing.
     */
    public static void enableKeyboardButton() {
        if (instance != null && instance.views != null && instance.views.keyboard != null) {
            instance.views.keyboard.setEnabled(true);
            instance.views.keyboard.setAlpha(1f);
        }
    }

    /**
     * The disabled button is drawn at alpha 0.5, half as opaque as the enabled one.
     */
    public static void disableKeyboardButton() {
        if (instance != null && instance.views != null && instance.views.keyboard != null) {
            instance.views.keyboard.setEnabled(false);
            instance.views.keyboard.setAlpha(0.5f);
        }
    }

    /**
     * Parses the string in base 16, so "1A" becomes 26 and is sent as key code 26. A null or
     * non-hex string throws NumberFormatException to the caller before anything is sent.
     */
    public static void sendKeyStr(String strKeyCode) {
        int keyCode = Integer.parseInt(strKeyCode, 16);
        sendKeyHex(keyCode);
    }

    /**
     * Every key send in this class ends here, with the code passed as the argument of a KEY_PRESS
     * ping.
     */
    public static void sendKeyHex(int keyCode) {
        ServerTask.ping(ServerSignal.KEY_PRESS, keyCode);
    }

    /**
     * Returns null before the first onCreateView and otherwise the most recently created fragment.
     */
    public static Keyboard getInstance() {
        return instance;
    }

    /**
     * Keeps the label in step with CurrentState: "[" while muted, "]" otherwise. It does nothing
     * if the mute view was never found.
     */
    public void setMute() {
        if (views != null && views.mute != null) {
            if (CurrentState.isMute()) {
                views.mute.setText("[");
            } else {
                views.mute.setText("]");
            }
        }
    }

    /**
     * Flips the label and CurrentState together. For example, tapping while unmuted sets the label
     * to "[" and stores muted as true.
     */
    public void setMuteReverse() {
        if (CurrentState.isMute()) {
            views.mute.setText("]");
            CurrentState.setMute(false);
        } else {
            views.mute.setText("[");
            CurrentState.setMute(true);
        }
    }


    /**
     * Every click vibrates through Statics.vibrateOnCommand before dispatch, including ids without
     * a case. Most cases send one fixed code; mute also toggles local state, and keyboard opens
     * text input instead of sending.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Statics.vibrateOnCommand();
        switch (id) {
            case R.id.num1:
                sendKeyHex(60435);
                break;
            case R.id.num2:
                sendKeyHex(60690);
                break;
            case R.id.num3:
                sendKeyHex(61200);
                break;
            case R.id.num4:
                sendKeyHex(59415);
                break;
            case R.id.num5:
                sendKeyHex(59670);
                break;
            case R.id.num6:
                sendKeyHex(60180);
                break;
            case R.id.num7:
                sendKeyHex(58395);
                break;
            case R.id.num8:
                sendKeyHex(58650);
                break;
            case R.id.num9:
                sendKeyHex(59160);
                break;
            case R.id.text:
                sendKeyHex(57375);
                break;
            case R.id.num0:
                sendKeyHex(57630);
                break;
            case R.id.bsp:
                sendKeyHex(58140);
                break;
            case R.id.end:
                sendKeyHex(63495);
                break;
            case R.id.home:
                sendKeyHex(47940);
                break;
            // The local mute state is flipped right after the send on every tap, so it tracks taps
            // rather than any state read back from the device.
            case R.id.mute:
                sendKeyHex(45645);
                setMuteReverse();
                break;
            case R.id.menu:
                sendKeyHex(65280);
                break;
            case R.id.back:
                sendKeyHex(42840);
                break;
            case R.id.info:
                sendKeyHex(41820);
                break;
            case R.id.guide:
                sendKeyHex(57885);
                break;
            case R.id.search:
                sendKeyHex(58905);
                break;
            case R.id.channelDown:
                sendKeyHex(62730);
                break;
            case R.id.channelUp:
                sendKeyHex(63750);
                break;
            case R.id.OK:
                sendKeyHex(43605);
                break;
            case R.id.rewind:
                sendKeyHex(48960);
                break;
            case R.id.playpause:
                sendKeyHex(46920);
                break;
            case R.id.forward:
                sendKeyHex(64515);
                break;
            case R.id.stop:
                sendKeyHex(62475);
                break;
            case R.id.record:
                sendKeyHex(62985);
                break;
            case R.id.slow:
                sendKeyHex(65025);
                break;
            case R.id.zoom:
                sendKeyHex(64005);
                break;
            case R.id.subs:
                sendKeyHex(61710);
                break;
            // Clears Statics.isKeyboardClosedByUser before asking MainActivity to show the input.
            // No key code is sent for this button.
            case R.id.keyboard:
                Statics.isKeyboardClosedByUser = false;
                MainActivity.showInput();
                break;
            case R.id.red:
                sendKeyHex(44880);
                break;
            case R.id.green:
                sendKeyHex(45900);
                break;
            case R.id.yellow:
                sendKeyHex(61965);
                break;
            case R.id.blue:
                sendKeyHex(60945);
                break;
        }
    }

    /**
     * Consumes the gesture by returning true whenever both the view and the event are non-null,
     * and returns false only if either is null.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first switch stores this button's code in the shared Statics.keyToSend, which the
        // ACTION_DOWN branch then sends. For an id not listed, the previous value is left in place
        // and sent again.
        if (v != null && event != null) {
            int id = v.getId();
            switch (id) {
                case R.id.volumeDown: {
                    Statics.keyToSend = 46665;
                    break;
                }
                case R.id.volumeUp: {
                    Statics.keyToSend = 47685;
                    break;
                }
                case R.id.downNav: {
                    Statics.keyToSend = 44625;
                    break;
                }
                case R.id.rightNav: {
                    Statics.keyToSend = 59925;
                    break;
                }
                case R.id.upNav: {
                    Statics.keyToSend = 42585;
                    break;
                }
                case R.id.leftNav: {
                    Statics.keyToSend = 43860;
                    break;
                }
            }

            // The second switch reacts to the phase of the touch. Down starts the send and the
            // repeat, and the listed release-like actions stop them.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setPressed(true);
                    // The first send and the vibration happen only while Util.isNetworkConnected()
                    // is true, but the delayed runnable is posted after 750 ms either way.
                    if (Util.isNetworkConnected()) {
                        sendKeyHex(Statics.keyToSend);
                        Statics.vibrateOnCommand();
                    }
                    // keeps repeating the key while the button is held
                    Constants.keyHandler.postDelayed(Constants.keyRunnable, 750);
                    break;
                }

                // Up, cancel and the other listed actions all remove the pending runnable, call
                // performClick and clear the pressed look. ACTION_MOVE is not listed, so sliding
                // the finger leaves the repeat scheduled.
                case MotionEvent.ACTION_UP:

                case MotionEvent.ACTION_CANCEL:

                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_MASK: {
                    Constants.keyHandler.removeCallbacks(Constants.keyRunnable);
                    v.performClick();
                    v.setPressed(false);
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Non-static inner holder, so each fragment instance has its own set of view references.
     */
    private class Views {
        private View keyboard;
        private View volumUp;
        private View volumeDown;
        private TextView leftNav;
        private TextView rightNav;
        private TextView upNav;
        private TextView downNav;
        private TextView mute;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the digit-pad dialog through Util.clearDialog when the fragment is destroyed.
        // On small screens the value passed is null because no dialog was created.
        Util.clearDialog(numPadDialog);
    }

}
