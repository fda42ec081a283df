package com.fennolor.central;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The feature items of the main page (phone tiles, tablet left menu), one MainFeatureItem bit each,
 * in ascending bit order. With no speaker in use the default items are Bluetooth and Settings;
 * initFeatureListCheck adds what the active speaker supports. Listeners hear of every change of
 * the item set.
 */
public class MainFeatureItemAdapter {
    private static final int DEFAULT_ITEMS = MainFeatureItem.ITEM_MASK_BLUETOOTH | MainFeatureItem.ITEM_MASK_SETTING;
    private static MainFeatureItemAdapter sInstance = null;

    public interface Listener {
        void itemMaskUpdate(int newItemsMask);
    }

    private final HashSet<Listener> mListeners = new HashSet<Listener>();
    private final ArrayList<Integer> mItems = new ArrayList<Integer>();
    private int mItemMask = 0;
    private int mInitCount = 0;

    public static synchronized MainFeatureItemAdapter instance() {
        if (sInstance == null) {
            sInstance = new MainFeatureItemAdapter();
        }
        return sInstance;
    }

    private MainFeatureItemAdapter() {
        setItemMask(DEFAULT_ITEMS);
    }

    /**
     * Each screen that uses the adapter calls init once and uninit when it goes; when the last one
     * goes, the listeners are dropped and the items are the default ones again.
     */
    public synchronized void init() {
        mInitCount++;
    }

    public synchronized void uninit() {
        if (mInitCount > 0 && --mInitCount == 0) {
            mListeners.clear();
            setItemMask(DEFAULT_ITEMS);
        }
    }

    public synchronized void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void resetFeatureList() {
        update(DEFAULT_ITEMS);
    }

    /**
     * Builds the items from the features of the active speaker.
     */
    public void initFeatureListCheck() {
        DeviceServices services = AppServices.instance().deviceServices();
        CtSoundCoreManager lib = CtSoundCoreManager.instance();
        int mask = DEFAULT_ITEMS;
        if (services.getActiveDevice() != null) {
            if (lib.supportMalcolmEffects()) {
                mask |= MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE | MainFeatureItem.ITEM_MASK_SCOUT_MODE
                        | MainFeatureItem.ITEM_MASK_USER_PROFILE;
            }
            if (services.profileSettings().getNumMicProfiles() > 0) {
                mask |= MainFeatureItem.ITEM_MASK_MIC_PROFILE;
            }
            if (services.spkConfigurationSettings().supportSpeakerConfiguration()
                    || services.spkSetupSettings().supportSpeakerSetup()) {
                mask |= MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION;
            }
            if (lib.supportRoomCalibration()) {
                mask |= MainFeatureItem.ITEM_MASK_SPEAKER_SETUP;
            }
            if (services.dddSettings().supportDolbyDigitalDRC()) {
                mask |= MainFeatureItem.ITEM_MASK_CINEMATIC;
            }
            if (lib.supportMixerControl()) {
                mask |= MainFeatureItem.ITEM_MASK_MIXER;
            }
            if (services.batteryMonitor().supportBatteryControl()) {
                mask |= MainFeatureItem.ITEM_MASK_BATTERY;
            }
            if (lib.isHardwareButtonSupported()) {
                mask |= MainFeatureItem.ITEM_MASK_REMOTE;
            }
        }
        update(mask);
    }

    public synchronized int getAllItemMask() {
        return mItemMask;
    }

    public synchronized int getNumItems() {
        return mItems.size();
    }

    /**
     * The bit of the item at index, or 0 past the end.
     */
    public synchronized int getItemMask(int index) {
        return (index >= 0 && index < mItems.size()) ? mItems.get(index) : 0;
    }

    private void update(int mask) {
        ArrayList<Listener> listeners;
        synchronized (this) {
            if (mask == mItemMask) {
                return;
            }
            setItemMask(mask);
            listeners = new ArrayList<Listener>(mListeners);
        }
        for (Listener listener : listeners) {
            listener.itemMaskUpdate(mask);
        }
    }

    private void setItemMask(int mask) {
        mItemMask = mask;
        mItems.clear();
        for (int bit = 0; bit < Integer.SIZE; bit++) {
            if ((mask & (1 << bit)) != 0) {
                mItems.add(1 << bit);
            }
        }
    }
}
