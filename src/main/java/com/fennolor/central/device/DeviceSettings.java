package com.fennolor.central.device;

import com.fennolor.central.ListenersChecker;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.logic.device.DeviceControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * What the settings classes share, done as ProfileSettings does it: a listener set, one observer
 * on DeviceControl attached with the first listener and detached with the last, and the device
 * replies handed to handle(). Callbacks run on the device's notification thread and iterate over a
 * copy of the set.
 */
abstract class DeviceSettings<L> {
    protected final DeviceControl mDevice;
    private final HashSet<L> mListeners = new HashSet<L>();

    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg != null) {
                handle(arg);
            }
        }
    };

    DeviceSettings(DeviceControl dc) {
        mDevice = dc;
    }

    public synchronized void addListener(L listener) {
        if (mListeners.add(listener) && mListeners.size() == 1) {
            mDevice.addObserver(mObserver);
        }
    }

    public synchronized void removeListener(L listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mDevice.deleteObserver(mObserver);
        }
    }

    protected synchronized ArrayList<L> listeners() {
        return new ArrayList<L>(mListeners);
    }

    protected CtSoundCoreManager lib() {
        return mDevice.lib();
    }

    /**
     * Logs and drops the listeners still registered, as ProfileSettings.cleanupListeners does.
     */
    synchronized void cleanupListeners() {
        ListenersChecker.check(getClass().getSimpleName(), mListeners);
        mListeners.clear();
        mDevice.deleteObserver(mObserver);
    }

    /**
     * A DeviceControl callback (see DeviceControl.translate); never null.
     */
    abstract void handle(Object arg);
}
