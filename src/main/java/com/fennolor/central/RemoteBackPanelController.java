/*
 * Turns the speaker's supported-button bitmask into toggles and keeps them in step with the
 * speaker's button states. reinit rebuilds the toggles, registers the observer on the device link
 * and then requests the states. The reply goes from ButtonStateObserver through the shared static
 * handler to updateButtonStatesUI. A tap sends the toggle's id and checked state straight to the
 * library.
 */
package com.fennolor.central;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.GetHardwareButtonCallback;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * The remote's back panel: one toggle per hardware button the speaker reports, showing the
 * button's state and setting it when tapped. reinit rebuilds the toggles and asks the speaker for
 * the states.
 */
public class RemoteBackPanelController {
    private static final String TAG = "RemoteBackPanelController";
    /**
     * Only bits 0 to 31 of the 64-bit supported mask are looked at. Bit positions double as
     * indices into mButtons and as the toggles' tags.
     */
    private static final int MAX_BUTTONS = 32;

    private final Context mContext;
    private final LinearLayout mButtonsLayout;
    private final DeviceServices mDeviceServices = AppServices.instance().deviceServices();
    /**
     * Indexed by button id; an entry is null where the speaker does not report that button.
     */
    private final ToggleButton[] mButtons = new ToggleButton[MAX_BUTTONS];

    /**
     * Static and replaced by each new controller, so an observer belonging to any live controller
     * posts to the newest controller's handler.
     */
    private static StaticCallbackHandler sStaticCallbackHandler;

    /**
     * The page has no pause hook, so the observer stays on the device link; it holds the
     * controller weakly and leaves once the controller is gone.
     */
    static class ButtonStateObserver implements Observer {
        private final WeakReference<RemoteBackPanelController> mTarget;

        ButtonStateObserver(RemoteBackPanelController target) {
            mTarget = new WeakReference<RemoteBackPanelController>(target);
        }

        @Override
        public void update(Observable o, Object arg) {
            // Once the controller has been collected, the observer removes itself from the link on
            // the next notification it gets.
            if (mTarget.get() == null) {
                o.deleteObserver(this);
            } else if (arg instanceof GetHardwareButtonCallback) {
                // The reply object travels as msg.obj; the message code is not checked by the
                // handler.
                sStaticCallbackHandler.sendMessage(sStaticCallbackHandler.obtainMessage(0, arg));
            }
        }
    }

    private final ButtonStateObserver mDeviceObserver = new ButtonStateObserver(this);

    static class StaticCallbackHandler extends Handler {
        private WeakReference<RemoteBackPanelController> mTarget;

        StaticCallbackHandler(RemoteBackPanelController target) {
            mTarget = new WeakReference<RemoteBackPanelController>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteBackPanelController target = mTarget.get();
            if (target != null && msg.obj instanceof GetHardwareButtonCallback) {
                target.updateButtonStatesUI(((GetHardwareButtonCallback) msg.obj).state());
            }
        }
    }

    public RemoteBackPanelController(View view) {
        // Handler's no-argument constructor binds to the looper of the constructing thread, so UI
        // updates run on the thread that built the controller.
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        mContext = view.getContext();
        mButtonsLayout = (LinearLayout) view.findViewById(R.id.remoteBackPanelButtons);
    }

    private CtSoundCoreManager lib() {
        return mDeviceServices.deviceControl().lib();
    }

    public void reinit() {
        CtUtilityLogger.d(TAG, "reinit()");
        // Old toggles are dropped and each slot of mButtons is reset below, so ids the speaker no
        // longer reports lose their entries.
        mButtonsLayout.removeAllViews();
        long supported = lib().getSupportedHardwareButtons();
        for (int id = 0; id < MAX_BUTTONS; id++) {
            mButtons[id] = null;
            // 1L keeps the shift in long arithmetic. Example: supported 0b101 gives toggles for
            // ids 0 and 2, labelled 1 and 3.
            if ((supported & (1L << id)) != 0) {
                ToggleButton button = new ToggleButton(mContext);
                String label = String.format(mContext.getString(R.string.remote_button_mask), id + 1);
                button.setText(label);
                button.setTextOn(label);
                button.setTextOff(label);
                // The tag carries the id that mButtonListener reads back when the toggle is
                // tapped.
                button.setTag(id);
                button.setOnCheckedChangeListener(mButtonListener);
                mButtonsLayout.addView(button);
                mButtons[id] = button;
            }
        }
        // The observer is added before the request goes out, so the reply cannot arrive before
        // anyone listens for it.
        mDeviceServices.deviceControl().addObserver(mDeviceObserver);
        lib().getHardwareButtonStates();
    }

    private final CompoundButton.OnCheckedChangeListener mButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unboxes the Integer tag set in reinit.
            lib().setHardwareButtonState((Integer) buttonView.getTag(), isChecked);
        }
    };

    /**
     * Bit id of states decides toggle id. Example: states 0b100 checks toggle 2 and unchecks
     * toggle 0.
     */
    private void updateButtonStatesUI(long states) {
        for (int id = 0; id < MAX_BUTTONS; id++) {
            if (mButtons[id] != null) {
                // Detached so that showing the speaker's state does not send it back.
                mButtons[id].setOnCheckedChangeListener(null);
                mButtons[id].setChecked((states & (1L << id)) != 0);
                mButtons[id].setOnCheckedChangeListener(mButtonListener);
            }
        }
    }
}
