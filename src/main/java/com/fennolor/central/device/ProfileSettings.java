/*
 * Builds and serves the speaker and microphone sound-profile catalogues of a DeviceControl,
 * grouping each device profile index into a category and an item that carry string and drawable
 * resource ids, and answers resource lookups for the UI. The profile tables, profile counts and
 * the SBX button flag are static, so every instance shares them, while the listener sets, the
 * active-profile cache and the device handle belong to one instance. init() resets and rebuilds
 * the tables from the device, and registered listeners hear about new categories, finished builds,
 * active-profile changes and SBX image changes. One Observer on the device feeds profile replies,
 * hardware button states and connection events back in; it is attached when the first listener of
 * either kind registers and detached when the last one leaves. cleanup() must be the final call,
 * because it drops the device handle that nearly every other method dereferences.
 */
package com.fennolor.central.device;

import com.fennolor.central.ListenersChecker;
import com.fennolor.central.R;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetProfileCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Instance methods that reach the device dereference mDevice, so they need the DeviceControl given
 * to the constructor and must not run after cleanup() has set it to null.
 */
public class ProfileSettings {
    private final static String TAG = "ProfileSettings";
    /**
     * A value of -1 means the count has not been fetched since the last reset; the init methods
     * query the device only while the value is negative, and 0 means the device reported no
     * profiles. Being static, the counts are shared by every instance.
     */
    private static int NumSpkProfiles = -1, NumMicProfiles = -1;
    /**
     * A category's position in this list is the id handed to ProfileCategory when it is created,
     * so the category numbers stored in the index maps are used directly as list indexes.
     */
    private static ArrayList<ProfileCategory> mSpkProfileCategories = new ArrayList<ProfileCategory>();
    private static ArrayList<ProfileCategory> mMicProfileCategories = new ArrayList<ProfileCategory>();
    /**
     * Keyed by device profile index; each value holds the CATEGORY position in the category list
     * and the ITEM position inside that category. An entry exists only for indexes whose type and
     * subtype were recognised during the build, which is exactly what isValidSpkProfile and
     * isValidMicProfile test.
     */
    private static Map<Integer, Map<ProfileIndex, Integer>> mSpkProfileMap = new HashMap<Integer, Map<ProfileIndex, Integer>>();
    private static Map<Integer, Map<ProfileIndex, Integer>> mMicProfileMap = new HashMap<Integer, Map<ProfileIndex, Integer>>();
    /**
     * Set from bit 0 of the hardware button state and cleared by resetSpkProfiles;
     * getSpkProfileResource reads it to choose between the normal icons and the _off variants.
     */
    private static boolean mSBXBtnEnable = false;

    /**
     * -1 marks an unset cache. Only handleData writes a real value, and only for an index that is
     * present in the matching map; the byte cast keeps indexes 0 to 127 unchanged.
     */
    private byte m_actSpkProfileCached = (byte) -1, m_actMicProfileCached = (byte) -1;
    /**
     * HashSets, so registering the same listener twice has no effect; the combined size of both
     * sets decides when the observer is attached to or detached from the device.
     */
    private HashSet<MicListener> mMicListeners = new HashSet<MicListener>();
    private HashSet<SpkListener> mSpkListeners = new HashSet<SpkListener>();
    private DeviceControl mDevice = null;

    /**
     * Single entry point for device notifications: a null argument and any argument of another
     * type are ignored, and each known callback type is routed to its own handler.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg != null) {
                if (arg instanceof GetProfileCallback) {
                    handleData((GetProfileCallback) arg);
                } else if (arg instanceof GetHardwareButtonCallback) {
                    handleHardwareBtn((GetHardwareButtonCallback) arg);
                } else if (arg instanceof DeviceEventCallback) {
                    handleDeviceEvent((DeviceEventCallback) arg);
                }
            }
        }
    };

    /**
     * Only stores the device. No observer is registered until a listener is added, and no tables
     * exist until init() is called.
     */
    public ProfileSettings(DeviceControl dc) {
        mDevice = dc;
    }

    /**
     * The sets are passed to ListenersChecker before being cleared. Clearing bypasses
     * checkAndRemoveObserver, so the observer is deleted directly here; reset() then clears the
     * static tables, which also empties them for any other instance sharing them.
     */
    void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");

        ListenersChecker.check(TAG, mSpkListeners);
        ListenersChecker.check(TAG, mMicListeners);

        mSpkListeners.clear();
        mMicListeners.clear();
        mDevice.deleteObserver(mObserver);

        reset();
    }

    /**
     * cleanupListeners must run first, while mDevice and both sets are still non-null, since it
     * clears the sets and calls deleteObserver on the device. Afterwards the instance holds no
     * device or listener sets, and any later call that touches them would dereference null.
     */
    void cleanup(){
        CtUtilityLogger.v(TAG , "cleanup()");

        cleanupListeners();

        mSpkListeners = null;
        mMicListeners = null;
        mDevice = null;

    }

    /**
     * Putting the count back to -1 re-arms initSpkProfileSettings. The SBX flag is cleared here
     * too, so speaker resources use the _off variants until the next hardware button event sets it
     * again.
     */
    void resetSpkProfiles() {
        NumSpkProfiles = -1;

        m_actSpkProfileCached = (byte) -1;
        mSBXBtnEnable = false;
        mSpkProfileCategories.clear();
        mSpkProfileMap.clear();
    }

    /**
     * Same contract as resetSpkProfiles for the recording side: count back to -1, active cache
     * unset, tables emptied.
     */
    void resetMicProfiles() {
        NumMicProfiles = -1;

        m_actMicProfileCached = (byte) (-1);
        mMicProfileCategories.clear();
        mMicProfileMap.clear();
    }

    /**
     * No listener is notified of the cleared tables; callers learn of them only through later
     * ready, category-count or profile-update callbacks.
     */
    void reset() {
        resetSpkProfiles();
        resetMicProfiles();
    }


    /**
     * reset() has to come first: without it a count already at 0 or more would make both init
     * methods skip the rebuild and reuse whatever tables are left. Speaker tables are built before
     * microphone tables, and each build notifies only the listeners registered at that moment.
     */
    public void init() {
        reset();

        initSpkProfileSettings();
        initMicProfileSettings();
    }

    /**
     * MicListener interface
     */
    public static interface MicListener {
        /**
         * Called once after init has built every microphone item, and only when the count had to
         * be fetched.
         */
        abstract public void micProfileReady();
        /**
         * Called each time the microphone build creates a new category, which happens before
         * micProfileReady.
         */
        abstract public void micProfileCategoryCountChange();
        /**
         * Receives the device profile index reported as the active recording profile, only if that
         * index is mapped.
         */
        abstract public void updateMicProfile(int profileIndex);
    }

    /**
     * A listener already in the set is ignored; otherwise it is added and the observer is attached
     * if it is now the only listener of either kind.
     */
    public void addMicListener(MicListener listener) {
        if (!mMicListeners.contains(listener)) {
            mMicListeners.add(listener);
            checkAndAddObserver();
        }
    }

    /**
     * Removing a listener that is not registered does nothing; otherwise the observer is detached
     * once no listener of either kind remains.
     */
    public void removeMicListener(MicListener listener) {
        if (mMicListeners.contains(listener)) {
            mMicListeners.remove(listener);
            checkAndRemoveObserver();
        }
    }

    /**
     * SpkListener interface
     */
    public static interface SpkListener {
        /**
         * Called once after init has built every speaker item, and only when the count had to be
         * fetched.
         */
        abstract public void spkProfileReady();
        /**
         * Called each time the speaker build creates a new category, which happens before
         * spkProfileReady.
         */
        abstract public void spkProfileCategoryCountChange();
        /**
         * Receives the device profile index reported as the active playback profile, only if that
         * index is mapped.
         */
        abstract public void updateSpkProfile(int profileIndex);
        /**
         * Called whenever the hardware button handler sets the SBX flag, so that icons can be
         * fetched again from getSpkProfileResource.
         */
        abstract public void updateSpkProfileImage();
    }

    /**
     * Same registration rule as addMicListener; both kinds count toward the shared observer.
     */
    public void addSpkListener(SpkListener listener) {
        if (!mSpkListeners.contains(listener)) {
            mSpkListeners.add(listener);
            checkAndAddObserver();
        }
    }

    public void removeSpkListener(SpkListener listener) {
        if (mSpkListeners.contains(listener)) {
            mSpkListeners.remove(listener);
            checkAndRemoveObserver();
        }
    }

    /**
     * Attaches the observer only on the transition to exactly one listener. Example: add a
     * SpkListener (total 1, attach), then a MicListener (total 2, nothing), so the device holds
     * the observer once.
     */
    private void checkAndAddObserver() {
        int count = mMicListeners.size() + mSpkListeners.size();
        if (count == 1)
            mDevice.addObserver(mObserver);
    }

    /**
     * Detaches only when the total reaches zero. Continuing the example: removing the SpkListener
     * leaves 1 and changes nothing; removing the MicListener leaves 0 and the observer is deleted.
     */
    private void checkAndRemoveObserver() {
        int count = mMicListeners.size() + mSpkListeners.size();
        if (count == 0)
            mDevice.deleteObserver(mObserver);
    }

    /**
     * The answer comes straight from the device for this sub-feature flag each time; nothing is
     * cached here.
     */
    public boolean supportMalcolmProfiles() {
        return mDevice.supportMalcolmSubFeature(0x00001000);
    }

    /**
     * Runs the build only while the count is unset, clearing both speaker tables first so the loop
     * starts from empty. Device type byte 0 is used throughout for speaker (playback) profiles and
     * 1 for microphone (recording) profiles.
     */
    private void initSpkProfileSettings() {
        if (NumSpkProfiles < 0) {
            NumSpkProfiles = mDevice.getNumProfile((byte) 0);

            mSpkProfileCategories.clear();
            mSpkProfileMap.clear();
            for (int i = 0; i < NumSpkProfiles; i++) {
                addSpkProfileItem(i);
            }
            // Listeners are called over a LinkedList copy so a listener that adds or removes
            // itself during the callback does not modify the HashSet being iterated.
            for (SpkListener listener : new LinkedList<SpkListener>(mSpkListeners)) {
                listener.spkProfileReady();
            }
        }

        // getActiveSpkProfile returns nothing; the active index only reaches this class when a
        // GetProfileCallback arrives through the observer and handleData stores it. No request is
        // made when the device reported no profiles.
        if (NumSpkProfiles > 0)
            getActiveSpkProfile();
    }

    /**
     * Turns one device profile index into a category and item. Example: indexes 0 (type 0x01,
     * subtype 0x00), 1 (type 0x02, subtype 0x01) and 2 (type 0x01, subtype 0x02) give category 0
     * with items 0 and 1 for indexes 0 and 2, and category 1 with item 0 for index 1;
     * category-count listeners fire twice.
     */
    private void addSpkProfileItem(int index) {
        // An index that is already mapped is left alone, so calling this twice for one index never
        // adds a second item.
        if (!mSpkProfileMap.containsKey(index)) { // Fail safe
            boolean update = false, add = false;
            // Every resource id starts at -1, and that value stays wherever a branch does not
            // assign it; icon_default is assigned only by the 0x00 subtype branches, so for other
            // profiles ICON_DEFAULT lookups return -1.
            int name = -1, icon_tablet = -1, icon_tablet_sbxoff = -1, icon_mobile = -1, icon_mobile_sbxoff = -1,
                icon_info_thumb = -1, icon_info_popup = -1, description = -1, icon_default = -1;

            // The type and subtype are read from the device's live profile info on each call;
            // nothing from earlier builds is reused.
            stProfileInfo profile = getSpkProfileInfo(index);
            byte type = profile.getType();
            byte subtype = profile.getSubType();

            int cat_name = -1, cat_name_mobile = -1, cat_icon = -1, cat_default = -1;

            // Types 0x01, 0x02 and 0x03 with subtypes 0x00 to 0x04 are the recognised pairs. Any
            // other pair leaves update false, so the index gets no map entry and resource lookups
            // for it fall back to the generic SBX values.
            switch (type) {
                case 0x01: // Movies
                    switch (subtype) {
                        case 0x00: // Movies - Default
                            update = true;
                            name = R.string.profile_cat_movies;
                            icon_tablet = R.drawable.selector_spk_profile_tablet_movie;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_tablet_movie_off;
                            icon_mobile = R.drawable.selector_spk_profile_mobile_movie;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_mobile_movie_off;
                            icon_info_thumb = R.drawable.profile_movieprofile_default;
                            icon_info_popup = R.drawable.profile_movieprofile_default;
                            description = R.string.spk_profile_info_movies;
                            icon_default = R.drawable.profile_movieprofile_default;
                            cat_name = R.string.profile_cat_movies;
                            cat_name_mobile = R.string.profile_cat_movies_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_movie;
                            cat_default = R.drawable.profile_movieprofile;
                            break;
                        case 0x01: // Movies - Dynamic Boost
                            update = true;
                            name = R.string.spk_profile_dynamic_boost;
                            icon_tablet = R.drawable.selector_spk_profile_dynamic_boost;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_dynamic_boost_off;
                            icon_mobile = R.drawable.selector_spk_profile_dynamic_boost;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_dynamic_boost_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_dynamic_boost_info_thumb;
                            icon_info_popup = R.drawable.info_icon_dynamicboost;
                            description = R.string.spk_profile_info_dynamic_boost;
                            cat_name = R.string.profile_cat_movies;
                            cat_name_mobile = R.string.profile_cat_movies_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_movie;
                            cat_default = R.drawable.profile_movieprofile;
                            break;
                        case 0x02: // Movies - Night
                            update = true;
                            name = R.string.spk_profile_night_mode;
                            icon_tablet = R.drawable.selector_spk_profile_night_mode;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_night_mode_off;
                            icon_mobile = R.drawable.selector_spk_profile_night_mode;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_night_mode_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_night_mode_info_thumb;
                            icon_info_popup = R.drawable.info_icon_nightmode;
                            description = R.string.spk_profile_info_night_mode;
                            cat_name = R.string.profile_cat_movies;
                            cat_name_mobile = R.string.profile_cat_movies_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_movie;
                            cat_default = R.drawable.profile_movieprofile;

                            break;
                        case 0x03: // Movies - Loud
                            update = true;
                            name = R.string.spk_profile_loud_mode;
                            icon_tablet = R.drawable.selector_spk_profile_loud_mode;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_loud_mode_off;
                            icon_mobile = R.drawable.selector_spk_profile_loud_mode;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_loud_mode_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_loud_mode_info_thumb;
                            icon_info_popup = R.drawable.info_icon_loudmode;
                            description = R.string.spk_profile_info_loud_mode;
                            cat_name = R.string.profile_cat_movies;
                            cat_name_mobile = R.string.profile_cat_movies_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_movie;
                            cat_default = R.drawable.profile_movieprofile;
                            break;
                        case 0x04: // Movies - Clear Dialog
                            update = true;
                            name = R.string.spk_profile_clear_dialog;
                            icon_tablet = R.drawable.selector_spk_profile_clear_dialog;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_clear_dialog_off;
                            icon_mobile = R.drawable.selector_spk_profile_clear_dialog;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_clear_dialog_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_clear_dialog_info_thumb;
                            icon_info_popup = R.drawable.info_icon_cleardialog;
                            description = R.string.spk_profile_info_clear_dialog;
                            cat_name = R.string.profile_cat_movies;
                            cat_name_mobile = R.string.profile_cat_movies_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_movie;
                            cat_default = R.drawable.profile_movieprofile;
                            break;
                    }
                    break;
                case 0x02: // Music
                    switch (subtype) {
                        case 0x00: // Music - Default
                            update = true;
                            name = R.string.profile_cat_music;
                            icon_tablet = R.drawable.selector_spk_profile_tablet_music;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_tablet_music_off;
                            icon_mobile = R.drawable.selector_spk_profile_mobile_music;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_mobile_music_off;
                            icon_info_thumb = R.drawable.profile_musicprofile_default;
                            icon_info_popup = R.drawable.profile_musicprofile_default;
                            description = R.string.spk_profile_info_music;
                            icon_default = R.drawable.profile_musicprofile_default;
                            cat_name = R.string.profile_cat_music;
                            cat_name_mobile = R.string.profile_cat_music_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_music;
                            cat_default = R.drawable.profile_musicprofile;
                            break;
                        case 0x01: // Music - Warm
                            update = true;
                            name = R.string.spk_profile_warm_sound;
                            icon_tablet = R.drawable.selector_spk_profile_warm_sound;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_warm_sound_off;
                            icon_mobile = R.drawable.selector_spk_profile_warm_sound;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_warm_sound_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_warm_sound_info_thumb;
                            icon_info_popup = R.drawable.info_icon_warmsound;
                            description = R.string.spk_profile_info_warm_sound;
                            cat_name = R.string.profile_cat_music;
                            cat_name_mobile = R.string.profile_cat_music_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_music;
                            cat_default = R.drawable.profile_musicprofile;
                            break;
                        case 0x02: // Music - Vocal Purity
                            update = true;
                            name = R.string.spk_profile_vocal_purity;
                            icon_tablet = R.drawable.selector_spk_profile_vocal_purity;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_vocal_purity_off;
                            icon_mobile = R.drawable.selector_spk_profile_vocal_purity;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_vocal_purity_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_vocal_purity_info_thumb;
                            icon_info_popup = R.drawable.info_icon_vocalpurity;
                            description = R.string.spk_profile_info_vocal_purity;
                            cat_name = R.string.profile_cat_music;
                            cat_name_mobile = R.string.profile_cat_music_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_music;
                            cat_default = R.drawable.profile_musicprofile;
                            break;
                        case 0x03: // Music - SBX Default
                            update = true;
                            name = R.string.spk_profile_sbx_default;
                            icon_tablet = R.drawable.selector_spk_profile_sbx_default;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_sbx_default_off;
                            icon_mobile = R.drawable.selector_spk_profile_sbx_default;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_sbx_default_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_sbx_default_info_thumb;
                            icon_info_popup = R.drawable.info_icon_sbxdefault;
                            description = R.string.spk_profile_info_sbx_default;
                            cat_name = R.string.profile_cat_music;
                            cat_name_mobile = R.string.profile_cat_music_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_music;
                            cat_default = R.drawable.profile_musicprofile;
                            break;
                        case 0x04: // Music - Smart Volume
                            update = true;
                            name = R.string.spk_profile_smart_volume;
                            icon_tablet = R.drawable.selector_spk_profile_smart_volume;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_smart_volume_off;
                            icon_mobile = R.drawable.selector_spk_profile_smart_volume;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_smart_volume_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_smart_volume_info_thumb;
                            icon_info_popup = R.drawable.info_icon_smartvolume;
                            description = R.string.spk_profile_info_smart_volume;
                            cat_name = R.string.profile_cat_music;
                            cat_name_mobile = R.string.profile_cat_music_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_music;
                            cat_default = R.drawable.profile_musicprofile;
                            break;
                    }
                    break;
                case 0x03: // Gaming
                    switch (subtype) {
                        case 0x00: // Gaming - Default
                            update = true;
                            name = R.string.profile_cat_gaming;
                            icon_tablet = R.drawable.selector_spk_profile_tablet_gaming;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_tablet_gaming_off;
                            icon_mobile = R.drawable.selector_spk_profile_mobile_gaming;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_mobile_gaming_off;
                            icon_info_thumb = R.drawable.profile_gameprofile_default;
                            icon_info_popup = R.drawable.profile_gameprofile_default;
                            description = R.string.spk_profile_info_gaming;
                            icon_default = R.drawable.profile_gameprofile_default;
                            cat_name = R.string.profile_cat_gaming;
                            cat_name_mobile = R.string.profile_cat_gaming_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_gaming;
                            cat_default = R.drawable.profile_gameprofile;
                            break;
                        case 0x01: // Gaming - Positional Audio
                            update = true;
                            name = R.string.spk_profile_positional_audio;
                            icon_tablet = R.drawable.selector_spk_profile_positional_audio;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_positional_audio_off;
                            icon_mobile = R.drawable.selector_spk_profile_positional_audio;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_positional_audio_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_positional_audio_info_thumb;
                            icon_info_popup = R.drawable.info_icon_positionalaudio;
                            description = R.string.spk_profile_info_positional_audio;
                            cat_name = R.string.profile_cat_gaming;
                            cat_name_mobile = R.string.profile_cat_gaming_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_gaming;
                            cat_default = R.drawable.profile_gameprofile;
                            break;
                        case 0x02: // Gaming - Cinematic Action
                            update = true;
                            name = R.string.spk_profile_cinematic_action;
                            icon_tablet = R.drawable.selector_spk_profile_cinematic_action;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_cinematic_action_off;
                            icon_mobile = R.drawable.selector_spk_profile_cinematic_action;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_cinematic_action_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_cinematic_action_info_thumb;
                            icon_info_popup = R.drawable.info_icon_cinematicaction;
                            description = R.string.spk_profile_info_cinematic_action;
                            cat_name = R.string.profile_cat_gaming;
                            cat_name_mobile = R.string.profile_cat_gaming_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_gaming;
                            cat_default = R.drawable.profile_gameprofile;
                            break;
                        case 0x03: // Gaming - Stadium
                            update = true;
                            name = R.string.spk_profile_stadium_surround;
                            icon_tablet = R.drawable.selector_spk_profile_stadium_surround;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_stadium_surround_off;
                            icon_mobile = R.drawable.selector_spk_profile_stadium_surround;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_stadium_surround_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_stadium_surround_info_thumb;
                            icon_info_popup = R.drawable.info_icon_stadiumsurround;
                            description = R.string.spk_profile_info_stadium_surround;
                            cat_name = R.string.profile_cat_gaming;
                            cat_name_mobile = R.string.profile_cat_gaming_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_gaming;
                            cat_default = R.drawable.profile_gameprofile;
                            break;
                        case 0x04: // Gaming - Clear Comms
                            update = true;
                            name = R.string.spk_profile_clear_comms;
                            icon_tablet = R.drawable.selector_spk_profile_clear_comms;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_clear_comms_off;
                            icon_mobile = R.drawable.selector_spk_profile_clear_comms;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_clear_comms_off;
                            icon_info_thumb = R.drawable.selector_spk_profile_clear_comms_info_thumb;
                            icon_info_popup = R.drawable.info_icon_clearcomms;
                            description = R.string.spk_profile_info_clear_comms;
                            cat_name = R.string.profile_cat_gaming;
                            cat_name_mobile = R.string.profile_cat_gaming_mobile;
                            cat_icon = R.drawable.selector_spk_profile_cat_gaming;
                            cat_default = R.drawable.profile_gameprofile;
                            break;
                    }
                    break;
            }
            // Reached with update true only for a recognised pair; cat_name then holds the
            // category's string resource id, which is also the key used to find an existing
            // category.
            if (update) {
                int cat_index = -1;

                // Find Category
                for (ProfileCategory category : mSpkProfileCategories) {
                    // Plain int comparison of resource ids, so every profile that sets the same
                    // cat_name ends up in one category.
                    if (category.getName() == cat_name) {
                        cat_index = category.getId();
                        break;
                    }
                }
                // When no category matched, the new one takes the current list size as its id,
                // which is the position it gets from the add below.
                if (cat_index < 0) {
                    cat_index = mSpkProfileCategories.size();

                    ProfileCategory category = new ProfileCategory(
                        cat_index, cat_name, cat_name_mobile, cat_icon, cat_default, new ArrayList<ProfileItem>());

                    mSpkProfileCategories.add(category);

                    add = true;
                }
                // The item id is the number of items already in the category, so items are
                // numbered 0, 1, 2 in the order their device indexes are processed.
                int item_id = mSpkProfileCategories.get(cat_index).getItems().size();

                ProfileItem item = new ProfileItem(
                    item_id, index, name, icon_tablet, icon_tablet_sbxoff, icon_mobile, icon_mobile_sbxoff, icon_info_thumb,
                    icon_info_popup, description, icon_default);

                mSpkProfileCategories.get(cat_index).addItem(item);

                // The reverse lookup lets later calls go from a device index to its category and
                // item in two list reads instead of searching every category.
                Map<ProfileIndex, Integer> map = new HashMap<ProfileIndex, Integer>();
                map.put(ProfileIndex.CATEGORY, cat_index);
                map.put(ProfileIndex.ITEM, item_id);

                mSpkProfileMap.put(index, map);


                // Listeners hear of a new category as soon as it exists, while the build loop may
                // still be adding items, so a category seen here can still gain items before
                // spkProfileReady.
                if (add) {
                    for (SpkListener listener : new LinkedList<SpkListener>(mSpkListeners)) {
                        CtUtilityLogger.v(TAG, "Update Listener : "+listener.getClass().getName());
                        listener.spkProfileCategoryCountChange();
                    }
                }
            }
        }
    }

    /**
     * Same flow as initSpkProfileSettings, using device type byte 1 and the microphone tables and
     * listeners.
     */
    private void initMicProfileSettings() {
        if (NumMicProfiles < 0) {
            NumMicProfiles = mDevice.getNumProfile((byte) 1);

            mMicProfileCategories.clear();
            mMicProfileMap.clear();
            for (int i = 0; i < NumMicProfiles; i++) {
                addMicProfileItem(i);
            }
            for (MicListener listener : new LinkedList<MicListener>(mMicListeners)) {
                listener.micProfileReady();
            }
        }

        if (NumMicProfiles > 0)
            getActiveMicProfile();
    }

    /**
     * Only type 0x41 with subtypes 0 to 4 is recognised; every recognised subtype uses the same
     * cat_name, so all microphone profiles fall into a single category whose id is 0 after a fresh
     * build. Any other pair leaves the index unmapped.
     */
    private void addMicProfileItem(int index) {
        if (!mMicProfileMap.containsKey(index)) { // Fail safe
            boolean update = false, add = false;
            int name = -1, icon_tablet = -1, icon_tablet_sbxoff = -1,
                icon_info_thumb = -1, icon_info_popup = -1, description = -1;

            stProfileInfo profile = getMicProfileInfo(index);
            byte type = profile.getType();
            byte subtype = profile.getSubType();

            // Microphone categories have no icon or default image, so only the two name ids are
            // collected here.
            int cat_name = -1, cat_name_mobile = -1;

            switch (type) {
                case 0x41: // Microphone
                    switch (subtype) {
                        case 0: // Undefined
                            update = true;
                            name = R.string.mic_profile_undefined;
                            icon_tablet = R.drawable.selector_mic_profile_voice_call;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_call_off;
                            icon_info_thumb = R.drawable.selector_mic_profile_voice_call;
                            icon_info_popup = R.drawable.selector_mic_profile_voice_call;
                            description = R.string.mic_profile_undefined;
                            cat_name = R.string.profile_cat_no_title;
                            cat_name_mobile = R.string.profile_cat_no_title_mobile;
                            break;
                        case 1: // Voice Call
                            update = true;
                            name = R.string.mic_profile_voice_call;
                            icon_tablet = R.drawable.selector_mic_profile_voice_call;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_call_off;
                            icon_info_thumb = R.drawable.selector_mic_profile_voice_call_info_thumb;
                            icon_info_popup = R.drawable.info_icon_voicecall;
                            description = R.string.mic_profile_info_voice_call;
                            cat_name = R.string.profile_cat_no_title;
                            cat_name_mobile = R.string.profile_cat_no_title_mobile;
                            break;
                        case 2: // Voice Focus
                            update = true;
                            name = R.string.mic_profile_voice_focus;
                            icon_tablet = R.drawable.selector_mic_profile_voice_focus;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_focus_off;
                            icon_info_thumb = R.drawable.selector_mic_profile_voice_focus_info_thumb;
                            icon_info_popup = R.drawable.info_icon_voicefocus;
                            description = R.string.mic_profile_info_voice_focus;
                            cat_name = R.string.profile_cat_no_title;
                            cat_name_mobile = R.string.profile_cat_no_title_mobile;
                            break;
                        case 3: // Voice Recognition
                            update = true;
                            name = R.string.mic_profile_voice_recognition;
                            icon_tablet = R.drawable.selector_mic_profile_voice_recognition;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_recognition_off;
                            icon_info_thumb = R.drawable.selector_mic_profile_voice_recognition_info_thumb;
                            icon_info_popup = R.drawable.info_icon_voicerecognition;
                            description = R.string.mic_profile_info_voice_recognition;
                            cat_name = R.string.profile_cat_no_title;
                            cat_name_mobile = R.string.profile_cat_no_title_mobile;
                            break;
                        case 4: // Voice FX
                            update = true;
                            name = R.string.mic_profile_voice_fx;
                            icon_tablet = R.drawable.selector_mic_profile_voice_fx;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_fx_off;
                            icon_info_thumb = R.drawable.selector_mic_profile_voice_fx_info_thumb;
                            icon_info_popup = R.drawable.info_icon_voicefx;
                            description = R.string.mic_profile_info_voice_fx;
                            cat_name = R.string.profile_cat_no_title;
                            cat_name_mobile = R.string.profile_cat_no_title_mobile;
                            break;
                    }
                    break;
            }
            if (update) {
                int cat_index = -1;

                // Find Category
                for (ProfileCategory category : mMicProfileCategories) {
                    // Same category match by resource id as the speaker build; after the first
                    // recognised item this always finds the shared microphone category.
                    if (category.getName() == cat_name) {
                        cat_index = category.getId();
                        break;
                    }
                }
                if (cat_index < 0) {
                    // Category id equals its list position, exactly as in the speaker build.
                    cat_index = mMicProfileCategories.size();

                    // Icon and default image are passed as -1 because no microphone branch defines
                    // them.
                    ProfileCategory category = new ProfileCategory(
                        cat_index, cat_name, cat_name_mobile, -1, -1, new ArrayList<ProfileItem>());

                    mMicProfileCategories.add(category);

                    add = true;
                }
                int item_id = mMicProfileCategories.get(cat_index).getItems().size();

                // The tablet icons are passed again in the mobile slots, so microphone ICON_MOBILE
                // lookups return the same ids as ICON_TABLET, and icon_default is fixed at -1.
                ProfileItem item = new ProfileItem(
                    item_id, index, name, icon_tablet, icon_tablet_sbxoff, icon_tablet, icon_tablet_sbxoff, icon_info_thumb,
                    icon_info_popup, description, -1);

                mMicProfileCategories.get(cat_index).addItem(item);

                Map<ProfileIndex, Integer> map = new HashMap<ProfileIndex, Integer>();
                map.put(ProfileIndex.CATEGORY, cat_index);
                map.put(ProfileIndex.ITEM, item_id);

                mMicProfileMap.put(index, map);


                // Fires at most once per build in practice, since every recognised microphone
                // subtype shares one category.
                if (add) {
                    for (MicListener listener : new LinkedList<MicListener>(mMicListeners)) {
                        CtUtilityLogger.v(TAG, "Update Listener : "+listener.getClass().getName());
                        listener.micProfileCategoryCountChange();
                    }
                }
            }
        }
    }

    //=================================================
    // Profile Common
    //=================================================

    public int getSpkProfileCategoryCount() {
        // Counts reflect the static tables, so they are 0 after any reset until init() rebuilds
        // them.
        return mSpkProfileCategories.size();
    }

    public int getMicProfileCategoryCount() {
        return mMicProfileCategories.size();
    }

    /**
     * Returns null for an index outside the list instead of throwing, for example when asked
     * before init or after a device event has cleared the tables.
     */
    public ProfileCategory getSpkProfileCategoryRecord(int index) {
        if (index >= 0 && index < mSpkProfileCategories.size()) {
            return mSpkProfileCategories.get(index);
        }
        return null;
    }

    public ProfileCategory getMicProfileCategoryRecord(int index) {
        if (index >= 0 && index < mMicProfileCategories.size()) {
            return mMicProfileCategories.get(index);
        }
        return null;
    }

    /**
     * Asks the device for fresh info on each call rather than using the maps, so the index does
     * not have to be mapped; false is returned when no info comes back.
     */
    public boolean isSpkProfileUpdatable(int index) {
        boolean result = false;

        stProfileInfo temp = getSpkProfileInfo(index);
        if (temp != null) {
            result = temp.isUpdatable();
        }
        return result;
    }

    /**
     * Same rule as isSpkProfileUpdatable, using the microphone side of the device.
     */
    public boolean isMicProfileUpdatable(int index) {
        boolean result = false;

        stProfileInfo temp = getMicProfileInfo(index);
        if (temp != null) {
            result = temp.isUpdatable();
        }
        return result;
    }

    /**
     * Reads isCustomizable from freshly fetched info, false when the info is null.
     */
    public boolean isSpkProfileCustomizable(int index) {
        boolean result = false;

        stProfileInfo temp = getSpkProfileInfo(index);
        if (temp != null) {
            result = temp.isCustomizable();
        }
        return result;
    }

    public boolean isMicProfileCustomizable(int index) {
        boolean result = false;

        stProfileInfo temp = getMicProfileInfo(index);
        if (temp != null) {
            result = temp.isCustomizable();
        }
        return result;
    }

    /**
     * Reads isAutoSave from freshly fetched info, false when the info is null.
     */
    public boolean isSpkProfileAutoSave(int index) {
        boolean result = false;

        stProfileInfo temp = getSpkProfileInfo(index);
        if (temp != null) {
            result = temp.isAutoSave();
        }
        return result;
    }

    public boolean isMicProfileAutoSave(int index) {
        boolean result = false;

        stProfileInfo temp = getMicProfileInfo(index);
        if (temp != null) {
            result = temp.isAutoSave();
        }
        return result;
    }

    /**
     * Thin pass-through to the device with type byte 0; the result is not stored.
     */
    public stProfileInfo getSpkProfileInfo(int index) {
        return mDevice.getProfileInfo((byte) 0, index);
    }

    /**
     * Thin pass-through to the device with type byte 1.
     */
    public stProfileInfo getMicProfileInfo(int index) {
        return mDevice.getProfileInfo((byte) 1, index);
    }

    /**
     * Returns the category position stored for the device index, or -1 when the index was never
     * mapped or the tables were reset.
     */
    public int getSpkProfileCategory(int index) {
        int result = -1;

        Map<ProfileIndex, Integer> map = mSpkProfileMap.get(index);
        if (map != null) {
            result = map.get(ProfileIndex.CATEGORY);
        }
        return result;
    }

    /**
     * Translates the category back into the type byte used when building it, by comparing the
     * category's name id. Example: an index filed under the music category returns 2, matching
     * type 0x02; an unmapped index returns 0.
     */
    public byte getSpkProfileCategoryType(int index) {
        byte result = 0;

        int category = getSpkProfileCategory(index);
        if (category != -1) {
            ProfileCategory record = getSpkProfileCategoryRecord(category);
            int cat_name = record.getName();
            if (cat_name == R.string.profile_cat_movies) {
                result = 1;
            } else if (cat_name == R.string.profile_cat_music) {
                result = 2;
            } else if (cat_name == R.string.profile_cat_gaming) {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Microphone counterpart of getSpkProfileCategory, -1 for an unmapped index.
     */
    public int getMicProfileCategory(int index) {
        int result = -1;

        Map<ProfileIndex, Integer> map = mMicProfileMap.get(index);
        if (map != null) {
            result = map.get(ProfileIndex.CATEGORY);
        }
        return result;
    }

    /**
     * Loads only mapped indexes, then asks for the active profile so the cache and listeners are
     * updated once the device answers through handleData.
     */
    public void loadMicProfile(int index) {
        if (isValidMicProfile(index)) {
            mDevice.loadProfile((byte) 1, index);
            getActiveMicProfile();
        }
    }

    /**
     * Same as loadMicProfile with the speaker type byte 0.
     */
    public void loadSpkProfile(int index) {
        if (isValidSpkProfile(index)) {
            mDevice.loadProfile((byte) 0, index);
            getActiveSpkProfile();
        }
    }

    /**
     * Saves only mapped indexes; unlike load, no active-profile request follows, since saving does
     * not change which profile is active.
     */
    public void saveMicProfile(int index) {
        if (isValidMicProfile(index)) {
            mDevice.saveProfile((byte) 1, index);
        }
    }

    public void saveSpkProfile(int index) {
        if (isValidSpkProfile(index)) {
            mDevice.saveProfile((byte) 0, index);
        }
    }

    /**
     * Restores first and then loads the same index, so the restored settings become active and
     * listeners get the refreshed profile through the follow-up request.
     */
    public void restoreMicProfile(int index) {
        if (isValidMicProfile(index)) {
            mDevice.restoreProfile((byte) 1, index);
            loadMicProfile(index);
        }
    }

    /**
     * Speaker counterpart of restoreMicProfile.
     */
    public void restoreSpkProfile(int index) {
        if (isValidSpkProfile(index)) {
            mDevice.restoreProfile((byte) 0, index);
            loadSpkProfile(index);
        }
    }

    /**
     * Fire-and-forget request; the active index is delivered later as a GetProfileCallback and
     * stored by handleData.
     */
    public void getActiveMicProfile() {
        mDevice.getActiveProfile((byte) 1);
    }

    public void getActiveSpkProfile() {
        mDevice.getActiveProfile((byte) 0);
    }

    /**
     * While the cache is unset this triggers a device request and returns 0, so callers get index
     * 0 until handleData stores the real value; after that the stored index comes back without any
     * request.
     */
    public byte getCachedActiveMicProfile() {
        byte result = m_actMicProfileCached;
        if(result == (byte) -1){
            getActiveMicProfile();
            result = 0;
        }
        return result;
    }

    /**
     * Same rule as getCachedActiveMicProfile for the speaker side: unset cache means a request
     * plus a 0 result.
     */
    public byte getCachedActiveSpkProfile() {
        byte result = m_actSpkProfileCached;
        if(result == (byte)-1){
            getActiveSpkProfile();
            result = 0;
        }
        return result;
    }

    /**
     * Selects which resource getSpkProfileResource and getMicProfileResource return. BUTTON is not
     * stored on items but chosen from fixed selectors, and ICON_DEFAULT has no microphone case, so
     * for microphones it yields -1.
     */
    public static enum ProfileResource {
        NAME,
        ICON_TABLET,
        ICON_MOBILE,
        DESCRIPTION,
        ICON_DEFAULT,
        ICON_INFO,
        BUTTON
    }

    /**
     * Keys of the per-index maps; private because only the two resource getters and the category
     * getters read them.
     */
    private static enum ProfileIndex {
        CATEGORY,
        ITEM
    }

    /**
     * For a mapped index the value comes from its item, choosing the normal or _off icon by the
     * SBX flag; for an unmapped index fixed SBX resources are returned instead, so callers always
     * get a usable id for NAME, icons, DESCRIPTION, ICON_INFO and BUTTON.
     */
    public int getSpkProfileResource(int index, ProfileResource type) {
        int result = -1;

        if (isValidSpkProfile(index)) {
            Map<ProfileIndex, Integer> map = mSpkProfileMap.get(index);
            int cat_index = map.get(ProfileIndex.CATEGORY);
            int item_index = map.get(ProfileIndex.ITEM);

            // With the flag set the normal icons and the plain button selector are used; NAME,
            // ICON_DEFAULT, DESCRIPTION and ICON_INFO are the same in both branches.
            if (isSBXEnable()) {
                switch (type) {
                    case NAME:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_name;
                        break;
                    case ICON_TABLET:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_tablet;
                        break;
                    case ICON_MOBILE:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_mobile;
                        break;
                    case ICON_DEFAULT:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_default;
                        break;
                    case DESCRIPTION:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_description;
                        break;
                    case ICON_INFO:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_popup;
                        break;
                    case BUTTON:
                        result = R.drawable.selector_profile_button;
                        break;
                }
            } else {
                // Flag cleared: tablet and mobile icons switch to their _off variants and the
                // button selector to its off version.
                switch (type) {
                    case NAME:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_name;
                        break;
                    case ICON_TABLET:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_tablet_sbxoff;
                        break;
                    case ICON_MOBILE:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_mobile_sbxoff;
                        break;
                    case ICON_DEFAULT:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_default;
                        break;
                    case DESCRIPTION:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_description;
                        break;
                    case ICON_INFO:
                        result = mSpkProfileCategories.get(cat_index).getItem(item_index).m_icon_popup;
                        break;
                    case BUTTON:
                        result = R.drawable.selector_profile_button_off;
                        break;
                }
            }
        } else {
            // Fallback for an index that is unmapped, including every index before init or after a
            // reset; only the avatar and button depend on the SBX flag.
            if (isSBXEnable()) {
                switch (type) {
                    case NAME:
                        CtUtilityLogger.i(TAG, "Returning SBX Pro Studio");
                        result = R.string.sbx_studio_pro;
                        break;
                    case ICON_TABLET:
                    case ICON_MOBILE:
                    case ICON_DEFAULT:
                        result = R.drawable.avatar_sbxdefault_active;
                        break;
                    case DESCRIPTION:
                        result = R.string.spk_profile_info_sbx_default;
                        break;
                    case ICON_INFO:
                        result = R.drawable.info_icon_sbxdefault;
                        break;
                    case BUTTON:
                        result = R.drawable.selector_profile_button;
                        break;
                }
            } else {
                switch (type) {
                    case NAME:
                        CtUtilityLogger.i(TAG, "Returning SBX Pro Studio");
                        result = R.string.sbx_studio_pro;
                        break;
                    case ICON_TABLET:
                    case ICON_MOBILE:
                    case ICON_DEFAULT:
                        result = R.drawable.avatar_sbxdefault_disable;
                        break;
                    case DESCRIPTION:
                        result = R.string.spk_profile_info_sbx_default;
                        break;
                    case ICON_INFO:
                        result = R.drawable.info_icon_sbxdefault;
                        break;
                    case BUTTON:
                        result = R.drawable.selector_profile_button_off;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Microphone lookups ignore the SBX flag. A mapped index reads from its item, an unmapped one
     * gets fixed voice-call resources, and ICON_DEFAULT returns -1 in both cases.
     */
    public int getMicProfileResource(int index, ProfileResource type) {
        int result = -1;

        if (isValidMicProfile(index)) {
            Map<ProfileIndex, Integer> map = mMicProfileMap.get(index);
            int cat_index = map.get(ProfileIndex.CATEGORY);
            int item_index = map.get(ProfileIndex.ITEM);

            switch (type) {
                case NAME:
                    result = mMicProfileCategories.get(cat_index).getItem(item_index).m_name;
                    break;
                case ICON_TABLET:
                    result = mMicProfileCategories.get(cat_index).getItem(item_index).m_icon_tablet;
                    break;
                case ICON_MOBILE:
                    result = mMicProfileCategories.get(cat_index).getItem(item_index).m_icon_mobile;
                    break;
                case DESCRIPTION:
                    result = mMicProfileCategories.get(cat_index).getItem(item_index).m_description;
                    break;
                case ICON_INFO:
                    result = mMicProfileCategories.get(cat_index).getItem(item_index).m_icon_popup;
                    break;
                case BUTTON:
                    result = R.drawable.selector_profile_button;
                    break;
            }
        } else {
            // Fallback for unmapped indexes, so the UI still has a name, avatar and description
            // before the microphone tables exist.
            switch (type) {
                case NAME:
                    result = R.string.crystalvoice;
                    break;
                case ICON_TABLET:
                case ICON_MOBILE:
                    result = R.drawable.avatar_voicecall_active;
                    break;
                case DESCRIPTION:
                    result = R.string.mic_profile_info_voice_call;
                    break;
                case ICON_INFO:
                    result = R.drawable.info_icon_voicecall;
                    break;
                case BUTTON:
                    result = R.drawable.selector_profile_button;
                    break;
            }
        }
        return result;
    }

    /**
     * True only for indexes that the last build recognised; every load, save, restore and item
     * resource lookup is gated by this.
     */
    public boolean isValidMicProfile(int index) {
        return mMicProfileMap.containsKey(index);
    }

    public boolean isValidSpkProfile(int index) {
        return mSpkProfileMap.containsKey(index);
    }

    /**
     * Returns -1 until init has queried the device and again after any reset.
     */
    public int getNumMicProfiles() {
        return NumMicProfiles;
    }

    public int getNumSpkProfiles() {
        return NumSpkProfiles;
    }

    /**
     * The flag is static, yet only this instance's speaker listeners are told to refresh their
     * images.
     */
    private void setSBXEnableState(boolean state) {
        CtUtilityLogger.v(TAG, "setSBXEnableState : mSBXBtnEnable=" + mSBXBtnEnable +" state=" + state);

        mSBXBtnEnable = state;

        for (SpkListener listener : new LinkedList<SpkListener>(mSpkListeners)) {
            CtUtilityLogger.v(TAG, "Update Listener : "+listener.getClass().getName());
            listener.updateSpkProfileImage();
        }
    }

    /**
     * Static because the flag it reads is shared by all instances.
     */
    private static boolean isSBXEnable() {
        return mSBXBtnEnable;
    }

    //=================================================
    // Listener
    //=================================================
    private void handleHardwareBtn(GetHardwareButtonCallback arg) {
        CtUtilityLogger.d(TAG, "handleHardwareBtn()");
        // Only bit 0 of the state counts. Example: a state of 0x3 enables the flag, 0x2 disables
        // it.
        setSBXEnableState((arg.state() & 0x00000001L) != 0);
    }

    /**
     * Stores a reported active index and notifies listeners only when it is mapped, so a report
     * that arrives before init or after a reset is dropped without touching the cache.
     */
    private void handleData(GetProfileCallback d) {
        GetProfileCallback.Type soundProfileType = d.type();
        int index = d.index();

        switch (soundProfileType) {
            case Playback:
                if (isValidSpkProfile(index)) {
                    // Cast to byte to fit the cache; indexes 0 to 127 are stored unchanged.
                    m_actSpkProfileCached = (byte) index;
                    // The sets are null after cleanup(), so this check keeps a late notification
                    // from dereferencing them.
                    if(mSpkListeners != null) {
                        for (SpkListener listener : new LinkedList<SpkListener>(mSpkListeners)) {
                            listener.updateSpkProfile(index);
                        }
                    }
                }
                break;
            case Recording:
                if (isValidMicProfile(index)) {
                    m_actMicProfileCached = (byte) index;
                    if(mMicListeners != null) {
                        for (MicListener listener : new LinkedList<MicListener>(mMicListeners)) {
                            listener.updateMicProfile(index);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Connect, disconnect and device-switch events clear all tables and caches; nothing is rebuilt
     * here, so init() has to be called again before profiles are valid, and other event values are
     * ignored.
     */
    private void handleDeviceEvent(DeviceEventCallback d) {
        switch (d.event()) {
            case eDeviceEvent_Connected:
            case eDeviceEvent_Disconnected:
            case eDeviceEvent_DeviceSwitched:
                reset();
                break;
        }
    }
}
