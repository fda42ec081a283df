/*
 * Keeps one combined device list for the Bluetooth page. It starts with the devices
 * CtBluetoothDeviceManager reports as bonded, then adds scan results not already in it, with those
 * the system calls bonded placed among the paired ones. Events from CtBluetoothDeviceManager
 * rebuild the list at any time. Scan broadcasts update the found devices only while notifications
 * are counted on. Every change runs refresh and then tells the listeners, so a listener that reads
 * the list during a callback sees the new version. The list, the paired count and the found
 * devices are guarded by this object's lock. Media connect, disconnect and rename go through
 * methods called by name on the system objects.
 */
package com.fennolor.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's Bluetooth as the Bluetooth page sees it: the adapter's on/off state, a scan, and one
 * list of devices, the paired ones (from CtBluetoothDeviceManager, in its order) first and then the
 * others the scan found. Adapter, bond and media-connection changes come from
 * CtBluetoothDeviceManager; scan results are received only while notifications are enabled.
 * Listeners may be called off the UI thread.
 */
public class BluetoothDeviceManager {
    private static final String TAG = "BluetoothDeviceManager";

    public enum BluetoothEnableState {
        Enabled, Enabling, Disabled, Disabling
    }

    public interface Listener {
        void onDeviceNameChanged(BluetoothDevice device);

        void onDeviceListChanged();

        /**
         * @param first true when the scan found the device for the first time
         */
        void onDeviceFound(BluetoothDevice device, boolean first);

        /** The connected device changed. */
        void onSelectionChanged();

        void onEnableChanged();

        void onScanningStatusChanged(boolean scanning);
    }

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /**
     * This is set by the profile callback, which may arrive after construction or never. Until
     * then, setMediaConnection only logs.
     */
    private volatile BluetoothProfile mA2dp = null;
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    /** Devices found by the scan and not in the paired list. */
    private final List<android.bluetooth.BluetoothDevice> mFound = new ArrayList<android.bluetooth.BluetoothDevice>();
    /** The list shown: paired devices, then the others found. */
    private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    /**
     * This counts the leading part of mDevices that holds paired devices.
     */
    private int mNumPaired = 0;
    /**
     * This is the connected media device's address as of the last refresh. refresh compares
     * against it to detect a change of the connected device.
     */
    private String mConnectedAddress = null;
    private int mNotificationCount = 0;
    private TextToSpeech mTts = null;
    private boolean mTtsReady = false;
    /**
     * This holds the message asked for while the speech engine is still starting. Only the latest
     * such message is kept.
     */
    private String mPendingMessage = null;

    public BluetoothDeviceManager(Context appContext) {
        mContext = appContext;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            // The proxy request is asynchronous, and it is only made when the device has a
            // Bluetooth adapter.
            mAdapter.getProfileProxy(appContext, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    mA2dp = proxy;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mA2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }
        // The observer is registered before the first refresh, so a bond change that happens in
        // between still rebuilds the list.
        CtBluetoothDeviceManager.instance().addObserver(mObserver);
        refresh();
    }

    public void addListener(Listener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Counted: scan results are received from the first call until as many disableNotifications
     * calls.
     */
    public synchronized void enableNotifications() {
        // Only the first call registers the receiver. For example, two enables and one disable
        // keep the scan receiver registered, and the second disable removes it.
        if (mNotificationCount++ == 0) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_NAME_CHANGED);
            mContext.registerReceiver(mScanReceiver, filter);
            // The list is rebuilt when notifications start, but listeners are not called here.
            refresh();
        }
    }

    public synchronized void disableNotifications() {
        // A disable without a matching enable leaves the count at 0 and does nothing.
        if (mNotificationCount > 0 && --mNotificationCount == 0) {
            mContext.unregisterReceiver(mScanReceiver);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Adapter
    // ///////////////////////////////////////////////////////////////////////

    public BluetoothEnableState getBluetoothEnableState() {
        // A device without an adapter always reads as Disabled.
        int state = (mAdapter != null) ? mAdapter.getState() : BluetoothAdapter.STATE_OFF;
        switch (state) {
        case BluetoothAdapter.STATE_ON:
            return BluetoothEnableState.Enabled;
        case BluetoothAdapter.STATE_TURNING_ON:
            return BluetoothEnableState.Enabling;
        case BluetoothAdapter.STATE_TURNING_OFF:
            return BluetoothEnableState.Disabling;
        default:
            return BluetoothEnableState.Disabled;
        }
    }

    /**
     * Listeners hear onEnableChanged at once and again as the adapter's state changes.
     */
    public void setBluetoothState(boolean enable) {
        if (mAdapter == null)
            return;
        if (enable) {
            mAdapter.enable();
        } else {
            mAdapter.disable();
        }
        // Listeners hear this right away, while the adapter is most likely still turning on or
        // off. Later state changes arrive through the observer.
        onAdapterStateChanged();
    }

    /**
     * Turning on and turning off both count as not Disabled, so during a transition this call
     * turns Bluetooth off.
     */
    public void toggleBluetoothEnable() {
        setBluetoothState(getBluetoothEnableState() == BluetoothEnableState.Disabled);
    }

    /**
     * Starts a new scan; the devices found by the last one are dropped.
     */
    public void scanDevices() {
        // The state is Enabled only when an adapter exists, so mAdapter is not null past this
        // check.
        if (getBluetoothEnableState() != BluetoothEnableState.Enabled || mAdapter.isDiscovering())
            return;
        synchronized (this) {
            // The found devices are cleared under the lock because the scan receiver adds to the
            // same list.
            mFound.clear();
        }
        if (mAdapter.startDiscovery()) {
            // When notifications are on, the discovery broadcast reports scanning again, so
            // listeners may hear true twice.
            notifyScanning(true);
        }
        // The list is rebuilt even when discovery did not start, so the cleared scan results
        // disappear from the list.
        deviceListChanged();
    }

    public boolean isScanning() {
        return mAdapter != null && mAdapter.isDiscovering();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Devices
    // ///////////////////////////////////////////////////////////////////////

    public synchronized int getNumDevices() {
        return mDevices.size();
    }

    /** The paired devices come first in the list. */
    public synchronized int getNumPairedDevices() {
        return mNumPaired;
    }

    public synchronized BluetoothDevice getDevice(int index) {
        // An index out of range, such as -1 for a title row, gives null instead of an exception.
        return (index >= 0 && index < mDevices.size()) ? mDevices.get(index) : null;
    }

    public synchronized BluetoothDevice getDeviceByAddress(String address) {
        for (BluetoothDevice device : mDevices) {
            if (device.deviceAddress().equals(address))
                return device;
        }
        return null;
    }

    public synchronized BluetoothDevice getConnectedDevice() {
        // This tests each device's live state, not the media address cached by refresh.
        for (BluetoothDevice device : mDevices) {
            if (device.isConnected())
                return device;
        }
        return null;
    }

    /**
     * The device connected over the media profile, as CtBluetoothDeviceManager reports it.
     */
    public BluetoothDevice getConnectedMediaDevice() {
        CtBluetoothDevice media = CtBluetoothDeviceManager.instance().getConnectedMediaBluetoothDevice();
        // Each call returns a new wrapper. It equals the one in the list because equality is by
        // address.
        return (media != null) ? new BluetoothDevice(this, media.getBluetoothDevice()) : null;
    }

    /**
     * The device's state in CtBluetoothDevice's numbering (see BluetoothDevice.STATE_*).
     */
    int stateOf(android.bluetooth.BluetoothDevice device) {
        CtBluetoothDeviceManager manager = CtBluetoothDeviceManager.instance();
        // A device in CtBluetoothDeviceManager's bonded list reports that manager's own state,
        // which can be connecting or connected.
        for (int i = 0; i < manager.getNumBondedBluetoothDevice(); i++) {
            CtBluetoothDevice bonded = manager.getBondedBluetoothDevice(i);
            if (bonded != null && bonded.getAddress().equals(device.getAddress()))
                return bonded.getDeviceState();
        }
        // Any other device gets its state from the system bond state. For example, a bonded device
        // missing from that list gives STATE_PAIRED (3), so isPaired is true and isConnected is
        // false.
        switch (device.getBondState()) {
        case android.bluetooth.BluetoothDevice.BOND_BONDED:
            return BluetoothDevice.STATE_PAIRED;
        case android.bluetooth.BluetoothDevice.BOND_BONDING:
            return BluetoothDevice.STATE_PAIRING;
        default:
            return BluetoothDevice.STATE_UNPAIRED;
        }
    }

    void pair(BluetoothDevice device) {
        // A running scan is stopped before bonding starts.
        if (mAdapter != null)
            mAdapter.cancelDiscovery();
        // The list is rebuilt only when the system accepted the bond request. Later bond changes
        // come through the observer.
        if (device.get().createBond())
            deviceListChanged();
    }

    /**
     * Connects or disconnects the media profile. The calls are not in the public SDK, so they are
     * made by name.
     */
    void setMediaConnection(BluetoothDevice device, boolean connect) {
        // A local copy is taken so the null check and the call use the same proxy, even if the
        // callback clears the field in between.
        BluetoothProfile a2dp = mA2dp;
        if (a2dp == null) {
            CtUtilityLogger.w(TAG, "setMediaConnection() - no media profile");
            return;
        }
        if (connect && mAdapter != null)
            mAdapter.cancelDiscovery();
        try {
            // getMethod looks up a public method with this name that takes a device. Any failure,
            // such as a missing method or an error thrown inside the call, is logged and otherwise
            // ignored. No listener is called here.
            a2dp.getClass().getMethod(connect ? "connect" : "disconnect", android.bluetooth.BluetoothDevice.class)
                    .invoke(a2dp, device.get());
        } catch (Exception e) {
            CtUtilityLogger.w(TAG, "setMediaConnection() - " + connect, e);
        }
    }

    void rename(BluetoothDevice device, String name) {
        try {
            // If setting the alias fails, the method returns before telling any listener.
            android.bluetooth.BluetoothDevice.class.getMethod("setAlias", String.class).invoke(device.get(), name);
        } catch (Exception e) {
            CtUtilityLogger.w(TAG, "rename()", e);
            return;
        }
        for (Listener listener : mListeners)
            listener.onDeviceNameChanged(device);
        deviceListChanged();
    }

    /**
     * Speaks the welcome message on the media output, which is the connected speaker, when the
     * welcome message is switched on.
     */
    synchronized void playWelcomeMessage(BluetoothDevice device) {
        // Nothing is spoken while the welcome message setting is off.
        if (!CtBluetoothControlAppLogic.instance().getWelcomeMessageState())
            return;
        String message = mContext.getString(R.string.welcome_message, device.displayName());
        if (mTtsReady) {
            // QUEUE_FLUSH drops whatever the engine is speaking or has queued, so only the newest
            // welcome is heard.
            mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
            return;
        }
        mPendingMessage = message;
        // The engine is created only once. A second call made before it is ready only replaces the
        // pending message.
        if (mTts == null) {
            mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The callback takes the same lock as playWelcomeMessage, so a message set
                    // during startup is either spoken here or, once the engine is ready, spoken
                    // directly.
                    synchronized (BluetoothDeviceManager.this) {
                        mTtsReady = (status == TextToSpeech.SUCCESS);
                        if (mTtsReady && mPendingMessage != null)
                            mTts.speak(mPendingMessage, TextToSpeech.QUEUE_FLUSH, null);
                        mPendingMessage = null;
                        // After a failed start the engine reference is dropped, so the next
                        // welcome message creates a new engine.
                        if (!mTtsReady)
                            mTts = null;
                    }
                }
            });
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Events
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Rebuilds the list; returns whether the connected device changed.
     */
    private boolean refresh() {
        // The bonded devices and the connected device are read from CtBluetoothDeviceManager
        // before this object's lock is taken.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        List<BluetoothDevice> others = new ArrayList<BluetoothDevice>();
        CtBluetoothDeviceManager manager = CtBluetoothDeviceManager.instance();
        for (int i = 0; i < manager.getNumBondedBluetoothDevice(); i++) {
            CtBluetoothDevice bonded = manager.getBondedBluetoothDevice(i);
            if (bonded != null)
                devices.add(new BluetoothDevice(this, bonded.getBluetoothDevice()));
        }
        BluetoothDevice connected = getConnectedMediaDevice();
        synchronized (this) {
            for (android.bluetooth.BluetoothDevice found : mFound) {
                BluetoothDevice device = new BluetoothDevice(this, found);
                // A found device that is already in the list by address is skipped, so a bonded
                // device found by the scan appears only once.
                if (devices.contains(device))
                    continue;
                (device.isPaired() ? devices : others).add(device);
            }
            mNumPaired = devices.size();
            devices.addAll(others);
            // The list is replaced, not changed in place, so readers that hold the lock always see
            // a complete version.
            mDevices = devices;
            String address = (connected != null) ? connected.deviceAddress() : null;
            // Going from none to a device, from a device to none, or from one address to another
            // counts as a change. Going from none to none does not.
            boolean changed = (address == null) ? (mConnectedAddress != null) : !address.equals(mConnectedAddress);
            mConnectedAddress = address;
            return changed;
        }
    }

    private void deviceListChanged() {
        // The list is rebuilt before any listener runs. onSelectionChanged follows
        // onDeviceListChanged and is sent only when the connected address changed.
        boolean selectionChanged = refresh();
        for (Listener listener : mListeners)
            listener.onDeviceListChanged();
        if (selectionChanged) {
            for (Listener listener : mListeners)
                listener.onSelectionChanged();
        }
    }

    private void onAdapterStateChanged() {
        // Scan results are dropped whenever the adapter is anything but fully on, including while
        // it is turning on.
        if (getBluetoothEnableState() != BluetoothEnableState.Enabled) {
            synchronized (this) {
                mFound.clear();
            }
        }
        for (Listener listener : mListeners)
            listener.onEnableChanged();
        deviceListChanged();
    }

    private void notifyScanning(boolean scanning) {
        for (Listener listener : mListeners)
            listener.onScanningStatusChanged(scanning);
    }

    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Other kinds of notification from the observable are ignored.
            if (!(arg instanceof CtBluetoothDeviceManagerCallbackWrapper))
                return;
            CtBluetoothDeviceManagerEvents event = ((CtBluetoothDeviceManagerCallbackWrapper) arg).getEvent();
            if (event == CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED) {
                onAdapterStateChanged();
            } else if (event != CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM) {
                deviceListChanged();
            }
        }
    };

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                notifyScanning(true);
                return;
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                notifyScanning(false);
                return;
            }
            // Both remaining actions, ACTION_FOUND and ACTION_NAME_CHANGED, carry the device in
            // EXTRA_DEVICE.
            android.bluetooth.BluetoothDevice found = intent
                    .getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
            if (found == null)
                return;
            BluetoothDevice device = new BluetoothDevice(BluetoothDeviceManager.this, found);
            if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(action)) {
                boolean first;
                synchronized (BluetoothDeviceManager.this) {
                    // System device objects compare by address, so a device reported again in the
                    // same scan is not added twice and arrives with first set to false.
                    first = !mFound.contains(found);
                    if (first)
                        mFound.add(found);
                }
                // The list is rebuilt before onDeviceFound, so a listener can look up the device
                // by address while handling it.
                deviceListChanged();
                for (Listener listener : mListeners)
                    listener.onDeviceFound(device, first);
            } else {
                // A name change is announced first, then the list is rebuilt so the new name shows
                // in it.
                for (Listener listener : mListeners)
                    listener.onDeviceNameChanged(device);
                deviceListChanged();
            }
        }
    };
}
