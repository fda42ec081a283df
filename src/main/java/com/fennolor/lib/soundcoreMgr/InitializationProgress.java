/*
 * Drives the capability discovery of a connected device as a chain of query commands and replies,
 * recording what the device supports and when each part of that discovery is done.
 * startInitialization sends the first queries through the CtSoundCoreManager singleton. Each reply
 * reaches processResponse, which dispatches on the command byte to a handler; the handler stores
 * the decoded data, sets supported or init-complete flags, may send follow-up queries, and then
 * calls checkQueryFeatureComplete. That method folds the flags of the four feature groups into one
 * verdict. The first time every group is done, it calls onQueryCompleted, which notifies
 * Observable observers and raises QUERY_FEATURE_COMPLETE. All progress lives in package-visible
 * fields shared by the handlers.
 */
package com.fennolor.lib.soundcoreMgr;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.util.ArrayList;
import java.util.Observable;

class InitializationProgress extends Observable {
    private static final String TAG = "InitializationProgress";
    //-------------------------------------------------------------------------------------------
    //  initialization flags
    //-------------------------------------------------------------------------------------------
    boolean     mFeatureQueried                         = false;

    /**
     * Each subfeature Queried flag is set once the reply listing that group's subfeatures has been
     * handled. querySubFeatures uses it to choose between sending the group's query and reusing
     * the results already stored.
     */
    boolean     mMalcolmSubfeatureQueried               = false;
    boolean     mHardwareSubfeatureQueried              = false;
    /**
     * Set directly when the hardware reply lists none of the four detailed subfeatures; otherwise
     * checkQueryFeatureComplete derives it once each supported subfeature has finished.
     */
    boolean     mHardwareSubfeatureDetailsQueried       = false;// Audio Control, Hardware Button, Battery Control, Speaker Configuration details queried
    boolean     mAdvancedSubfeatureQueried              = false;
    boolean     mFeatureCtrlSubfeatureQueried           = false;

    /**
     * Group flags decoded from the command 5 reply in processFeatureSupport. A group whose flag
     * stays false counts as complete in checkQueryFeatureComplete, so unsupported groups never
     * hold up completion.
     */
    boolean     mIsGeneralSupported                     = false;
    boolean     mIsMalcolmEfxSupported                  = false;
    boolean     mIsHwCtrlSupported                      = false;
    boolean     mIsAdvCtrlSupported                     = false;
    boolean     mIsFeatureCtrlSupported                 = false;

    //01. Malcom
    boolean mIsMalcolmProfileSupported                  = false;
    /**
     * Parameter init is set by the command 21 reply, by its failed acknowledgement, or by the
     * device-id bypass in initMalcolmSubFeatures. The speaker and mic profile flags are set by
     * profile replies of type 0 and 1; the mic flag is also set by the bypass in
     * initMalcolmProfile.
     */
    boolean mMalcolmParamInitComplete                   = false;
    boolean mSpkProfileInitComplete                     = false;
    boolean mMicProfileInitComplete                     = false;
    /**
     * Raw subfeature mask from the command 16 reply; only bit 0x1000 is tested here, to set
     * mIsMalcolmProfileSupported.
     */
    int     mSupportedMalcolmSubFeatureMask             = 0x00000000;
    /**
     * Parameter values keyed by index, filled by processGetParamConfig; the entry's type byte
     * picks the map: 149 goes to VIP, 150 to this one, 151 to DDD.
     */
    SparseIntArray mMalcolmParamConfig                  = new SparseIntArray();
    SparseIntArray mMalcolmParamConfigVIP               = new SparseIntArray();
    SparseIntArray mMalcolmParamConfigDDD               = new SparseIntArray();
    /**
     * Per-index ranges filled by processGetCustomizationQuery, split across the three maps by the
     * same type bytes as the config maps.
     */
    SparseArray<stParamRange> mMalcolmParamCustomRange  = new SparseArray<stParamRange>();
    SparseArray<stParamRange> mMalcolmParamCustomRangeVIP = new SparseArray<stParamRange>();
    SparseArray<stParamRange> mMalcolmParamCustomRangeDDD = new SparseArray<stParamRange>();

    //02. Hardware Control subfeatures
    boolean     mIsAudioControlSupported                = false;
    /**
     * In this class these hardware flags are only ever set to true, by processHardwareSubFeatures,
     * so a repeated reply can add support but does not clear it.
     */
    boolean     mIsHwButtonSupported                    = false;
    boolean     mIsBatteryControlSupported              = false;
    boolean     mIsSpeakerConfigurationSupported        = false;
    boolean     mIsMixerControlSupported                = false;
    boolean     mIsSpeakerModelSelectionControlSupported   = false;
    boolean     mIsSpeakerPresetSelectionControlSupported   = false;

    /**
     * checkQueryFeatureComplete requires each of these completion flags only when the matching
     * supported flag is true.
     */
    boolean     mAudioLevelInitComplete                 = false;
    boolean     mHardwareButtonInitComplete             = false;
    boolean     mBatteryControlInitComplete             = false;
    boolean     mSpeakerConfigurationInitComplete       = false;

    /**
     * The masks hold the int that Utility.formIntLE builds, widened into long fields.
     */
    long        mSupportedHardwareSubFeatureMask        = 0x0L;
    long        mSupportedHardwareButtonMask            = 0x0L;
    long        mSupportedHardwareButtonStatusSupportMask   = 0x0L;
    int         mSupportedSpeakerConfigurationMask     = 0x00000000;

    //03. Advanced Control subfeatures
    boolean     mIsBTAutoConnectSupported               = false;
    /**
     * Set by processAdvancedSubFeatures; of these, only LED and jack selector control lead to
     * follow-up queries and gate completion.
     */
    boolean     mIsRoomCalibrationSupported             = false;
    boolean     mIsBTModularSystemSetupSupported        = false;
    boolean     mIsI2CPassthroughSupported              = false;
    boolean     mIsLEDControlSupported                  = false;
    boolean     mIsJackSelectorControlSupported         = false;
    boolean     mIsWhiteNoiseControlSupported           = false;

    /**
     * Done flags for the two advanced follow-up queries; checkQueryFeatureComplete waits on each
     * only when its supported flag is set.
     */
    boolean     mLEDControlInitComplete                 = false;
    boolean     mJackSelectorControlInitComplete        = false;

    /**
     * Mask taken from byte 4 of the command 58 reply.
     */
    long        mSupportedLEDControlMask                = 0x0L;

    //04. Feature Control
    boolean     mFeatureControlReadWriteInitComplete    = false;
    /**
     * Track the read-write, read-only and write-only feature-control lists.
     * mFeatureCtrlSubfeatureQueried turns true only once all three are set, whether by a reply or
     * by a failed acknowledgement.
     */
    boolean     mFeatureControlReadOnlyInitComplete     = false;
    boolean     mFeatureControlWriteOnlyInitComplete    = false;
    //-------------------------------------------------------------------------------------------
    //  Controls
    //-------------------------------------------------------------------------------------------
    stBatteryControl        mBatteryControl                     = null;
    /**
     * Created by whichever feature-control reply arrives first and shared by all three permission
     * lists.
     */
    stFeatureControl        mFeatureControl                     = null;
    /**
     * Rebuilt from each command 33 reply; it stays null until then, which
     * processGetAudioLevelRanges checks before using it.
     */
    ArrayList<stAudioControl> mAudioControlList                 = null;
    /**
     * Replaced with a new list by each op 2 reply to command 60.
     */
    ArrayList<Integer>      mSupportedJackSelectorControlList   = null;
    /**
     * Playback (type 0) and record (type 1) profile lists; every profile reply of a type replaces
     * its list with a new one.
     */
    ArrayList<stProfileInfo> mMalcolmProfilePlayback            = null;
    ArrayList<stProfileInfo> mMalcolmProfileRecord              = null;
    /**
     * Last reported profile total per type, indexed directly by the type byte 0 or 1.
     */
    byte[]      mProfileTotal                           = {0, 0};

    /**
     * Entry point; every step after this is driven by device replies passed to processResponse.
     */
    void startInitialization() {
        CtUtilityLogger.d(TAG, "start device initialization");
        queryFeatures();
    }

    /**
     * Within this class it is reached only from checkQueryFeatureComplete, right after
     * mFeatureQueried is set. setChanged is needed because java.util.Observable.notifyObservers
     * does nothing unless the object is marked changed.
     */
    void onQueryCompleted() {
        CtUtilityLogger.d(TAG, "device initialization completed");
        setChanged();
        notifyObservers();

        giveNotification(CtSoundCoreManager.EVENT.QUERY_FEATURE_COMPLETE);
    }

    /**
     * These helpers forward to the CtSoundCoreManager singleton, so every query and event in this
     * class goes through it.
     */
    private void sendCommand(int commandId, byte[] payload, int len) {
        CtSoundCoreManager.instance().sendCommand(commandId, payload, len);
    }

    private void giveNotification(CtBluetoothDeviceManagerEvents event, Object[] args) {
        CtSoundCoreManager.instance().giveNotification(event, args);
    }

    private void giveNotification(CtSoundCoreManager.EVENT event) {
        CtSoundCoreManager.instance().giveNotification(event);
    }

    /**
     * Sends four opening commands. Of their replies, processResponse only dispatches command 5,
     * and processFeatureSupport uses it to start the subfeature stage; replies to 1, 7 and 3 make
     * processResponse return false.
     */
    private void queryFeatures() {
        byte[] payload;
        payload = new byte[2];
        payload[0] = (byte) 0x00;
        payload[1] = (byte) 0x01;
        sendCommand(1, payload, payload.length);

        payload = new byte[1];
        payload[0] = (byte) 0x00;
        sendCommand(7, payload, payload.length);

        sendCommand(3, null, 0);
        sendCommand(5, null, 0);
    }

    /**
     * Runs once the group mask is known. For each supported group it either sends that group's
     * subfeature query or, if the query was already answered, copies support flags into the
     * dependent init flags so the check can pass without sending follow-ups again. The final check
     * completes at once when no group is supported, because every unsupported group counts as
     * done.
     */
    private void querySubFeatures() {
        if( mIsMalcolmEfxSupported ) {
            if( mMalcolmSubfeatureQueried == false )
                sendCommand( 16, null, 0 );
            else
                mMalcolmParamInitComplete = mMalcolmSubfeatureQueried;
        }

        // Stored hardware results are reused only once the details flag is set; while it is false
        // nothing is sent, and completion waits on the pending detail replies.
        if( mIsHwCtrlSupported ) {
            if( mHardwareSubfeatureQueried == false )
                sendCommand( 32, null, 0 );
            else if( mHardwareSubfeatureDetailsQueried ) {
                //Audio Control
                mAudioLevelInitComplete = mIsAudioControlSupported;

                //Hardware Button
                mHardwareButtonInitComplete = mIsHwButtonSupported;

                //Battery Control
                mBatteryControlInitComplete = mIsBatteryControlSupported;

                //Speaker Configuration
                mSpeakerConfigurationInitComplete = mIsSpeakerConfigurationSupported;
            }
        }

        if( mIsAdvCtrlSupported ) {
            if( mAdvancedSubfeatureQueried == false ) {
                sendCommand( 48, null, 0 );
            } else {

                //LED Control
                mLEDControlInitComplete = mIsLEDControlSupported;

                //Jack Selector Control
                mJackSelectorControlInitComplete = mIsJackSelectorControlSupported;
            }
        }

        if( mIsFeatureCtrlSupported ) {
            // processFeatureControl answers these three with op codes 2, 3 and 4;
            // processAcknowledge counts failed ones in this same order.
            if( mFeatureCtrlSubfeatureQueried == false ) {

                // read-write, read-only and write-only feature controls
                sendCommand( 57, new byte[]{ (byte) 2 }, 1 );
                sendCommand( 57, new byte[]{ (byte) 3 }, 1 );
                sendCommand( 57, new byte[]{ (byte) 4 }, 1 );

            }
        }
        checkQueryFeatureComplete();
    }


    /**
     * Folds each group into one boolean: true when the group is unsupported, otherwise true when
     * its query flags and those of every supported subfeature are set. Guarded by mFeatureQueried,
     * so after the first success every call does nothing. Example: with only hardware control
     * supported, listing audio control and battery control, the verdict waits for
     * mHardwareSubfeatureQueried, mAudioLevelInitComplete and mBatteryControlInitComplete, while
     * the other three groups are true from the start.
     */
    void checkQueryFeatureComplete() {
        if( mFeatureQueried == false )
        {
            boolean feature_MalcolmEfxInitComplete = false;
            boolean feature_HwCtrlInitComplete = false;
            boolean feature_AdvCtrlInitComplete = false;
            boolean feature_FeatureCtrlInitComplete = false;

            //01. Malcom
            feature_MalcolmEfxInitComplete = mIsMalcolmEfxSupported==false;
            if( mIsMalcolmEfxSupported ) {
                // processSubFeatureSupport sets mMalcolmSubfeatureQueried only after
                // initMalcolmSubFeatures returns, so checks made from the bypass paths cannot
                // complete this group early.
                feature_MalcolmEfxInitComplete = mMalcolmSubfeatureQueried
                                                            && mMalcolmParamInitComplete;
                //02. Malcom profile
                if( mIsMalcolmProfileSupported )
                    feature_MalcolmEfxInitComplete = feature_MalcolmEfxInitComplete
                                                            && mSpkProfileInitComplete
                                                            && mMicProfileInitComplete;
            }

            //02. Hardware Control subfeatures
            feature_HwCtrlInitComplete = mIsHwCtrlSupported==false;
            if( mIsHwCtrlSupported ) {
                // The details flag is derived here rather than in a handler. Once the subfeature
                // reply is in, it turns true when every supported one of the four detailed
                // subfeatures reports init complete, and the outer test stops re-deriving it after
                // that.
                if( mHardwareSubfeatureQueried && mHardwareSubfeatureDetailsQueried == false ) {
                    mHardwareSubfeatureDetailsQueried = (!mIsAudioControlSupported ||  mAudioLevelInitComplete)
                                && (!mIsHwButtonSupported ||  mHardwareButtonInitComplete)
                                && (!mIsBatteryControlSupported ||  mBatteryControlInitComplete)
                                && (!mIsSpeakerConfigurationSupported ||  mSpeakerConfigurationInitComplete)
                                ;
                    CtUtilityLogger.v("InitializationProgress","checkQueryFeatureComplete() - m_hardware_subfeatureDetailsQueried:"+mHardwareSubfeatureDetailsQueried);
                }
                feature_HwCtrlInitComplete = mHardwareSubfeatureQueried && mHardwareSubfeatureDetailsQueried;

                // These repeat the per-subfeature test, so the group verdict holds even when
                // processHardwareSubFeatures set the details flag directly.
                if( mIsAudioControlSupported )
                    feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mAudioLevelInitComplete;

                if( mIsHwButtonSupported )
                    feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mHardwareButtonInitComplete;

                if( mIsBatteryControlSupported )
                    feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mBatteryControlInitComplete;

                if( mIsSpeakerConfigurationSupported )
                    feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mSpeakerConfigurationInitComplete;

                CtUtilityLogger.v("InitializationProgress", "checkQueryFeatureComplete()- " +
                                                      "ac: supported: " + mIsAudioControlSupported + ", init: " + mAudioLevelInitComplete + ", " +
                                                      "hw: supported: " + mIsHwButtonSupported + ", init: " + mHardwareButtonInitComplete + ", " +
                                                      "bc: supported: " + mIsBatteryControlSupported + ", init: " + mBatteryControlInitComplete + ", " +
                                                      "sp: supported: " + mIsSpeakerConfigurationSupported + ", init: " + mSpeakerConfigurationInitComplete);
            }

            //03. Advanced Control subfeatures
            feature_AdvCtrlInitComplete = mIsAdvCtrlSupported==false;
            if( mIsAdvCtrlSupported ) {
                // Advanced control needs its subfeature reply, and additionally LED and jack
                // selector init when those are supported.
                feature_AdvCtrlInitComplete = mAdvancedSubfeatureQueried;

                if( mIsLEDControlSupported )
                    feature_AdvCtrlInitComplete = feature_AdvCtrlInitComplete && mLEDControlInitComplete;

                if( mIsJackSelectorControlSupported )
                    feature_AdvCtrlInitComplete = feature_AdvCtrlInitComplete && mJackSelectorControlInitComplete;
            }

            //04. Feature Control subfeatures
            feature_FeatureCtrlInitComplete = mIsFeatureCtrlSupported==false;
            if( mIsFeatureCtrlSupported ) {
                // Feature control counts as done only when all three permission lists are in.
                feature_FeatureCtrlInitComplete = mFeatureCtrlSubfeatureQueried;
            }

            CtUtilityLogger.v("InitializationProgress", "feature_MalcolmEfxInitComplete="+feature_MalcolmEfxInitComplete);
            CtUtilityLogger.v("InitializationProgress", "feature_HwCtrlInitComplete="+feature_HwCtrlInitComplete);
            CtUtilityLogger.v("InitializationProgress", "feature_AdvCtrlInitComplete="+feature_AdvCtrlInitComplete);
            CtUtilityLogger.v("InitializationProgress", "feature_FeatureCtrlInitComplete="+feature_FeatureCtrlInitComplete);

            // The only place mFeatureQueried becomes true, just before onQueryCompleted, so the
            // completion notifications fire once.
            if( feature_MalcolmEfxInitComplete
                    && feature_HwCtrlInitComplete
                    && feature_AdvCtrlInitComplete
                    && feature_FeatureCtrlInitComplete ) {
                CtUtilityLogger.v("InitializationProgress", "checkQueryFeatureComplete() - Query Feature Complete!");
                mFeatureQueried = true;
                onQueryCompleted();
            }
        }
    }

    /**
     * Sends the detail query for each supported hardware subfeature; the mixer, model selection
     * and preset selection flags get no query here.
     */
    private void initHardwareSubFeatures() {
        if( mIsAudioControlSupported )
            initSupportedAudioControls();

        if( mIsHwButtonSupported )
            initSupportedHardwareButtons();

        if( mIsBatteryControlSupported )
            initSupportedBatteryControl();

        if( mIsSpeakerConfigurationSupported )
            initSupportedSpeakerConfiguration();
    }

    private boolean initSupportedAudioControls() {
        sendCommand( 33, null, 0 );
        return true;
    }

    /**
     * Collects the positions of controls whose hasVolume() is true and asks for their level ranges
     * in one command 34 packet, laid out as a count followed by the indices. Example: three
     * controls with volume at positions 0 and 2 give payload {2, 0, 2}. Needs mAudioControlList
     * built first. Returns false when no control has volume; processGetAudioControlInformation
     * then marks level init complete itself, since nothing was sent.
     */
    boolean initSupportedAudioControlsLevel() {
        ArrayList<Byte> audioLevelIndexList = new ArrayList<Byte>();
        for( byte index = 0; index < mAudioControlList.size(); index++) {
            if( mAudioControlList.get(index).hasVolume() ) {
                audioLevelIndexList.add( index );
            }
        }

        if( audioLevelIndexList.size() > 0 ) {
            byte[] payload = new byte[1+audioLevelIndexList.size()];
            payload[0] = (byte) audioLevelIndexList.size();
            for( int index = 0; index < audioLevelIndexList.size(); index++)
                payload[1+index] = audioLevelIndexList.get(index);
            sendCommand( 34, payload, payload.length );
            return true;
        } else {
            return false;
        }
    }

    /**
     * When button init is already complete it sends nothing and instead replays the stored button
     * mask. The replay is the same DEVICE_RFCOMM_INPUTSTREAM event that processHardwareButton
     * raises for op 2, with arguments command 38, op 2 and the mask.
     */
    private boolean initSupportedHardwareButtons() {
        if( mIsHwButtonSupported == false )
            return false;

        if( mHardwareButtonInitComplete == false ) {
            // The op 3 reply only fills the status-support mask; the op 2 reply fills the button
            // mask and is the one that marks button init complete.
            sendCommand( 38, new byte[]{ (byte) 3 }, 1 );
            sendCommand( 38, new byte[]{ (byte) 2 }, 1 );
        } else {
            Object[] args = new Object[3];
            args[0] = new Integer( 38 );
            args[1] = new Integer( 2 );
            args[2] = new Long( mSupportedHardwareButtonMask );
            giveNotification( CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args );
        }
        return true;
    }

    private boolean initSupportedBatteryControl() {
        if( mIsBatteryControlSupported == false )
            return false;

        // Created before the queries because both battery reply handlers skip decoding while this
        // object is null.
        mBatteryControl = new stBatteryControl();

        byte[] payload = new byte[]{ (byte) 2 };
        sendCommand( 39, payload, payload.length );

        payload = new byte[]{ (byte) 2 };
        sendCommand( 40, payload, payload.length );
        return true;
    }

    private boolean initSupportedSpeakerConfiguration() {
        if( mIsSpeakerConfigurationSupported == false )
            return false;

        if( mSpeakerConfigurationInitComplete == false )
            sendCommand( 41, new byte[]{ (byte) 2 }, 1 );
        return true;
    }

    /**
     * For device ids 14 and 12 the parameter query is skipped and marked complete; every other id
     * sends commands 20 and 21. In both cases the profile query follows when profiles are
     * supported.
     */
    void initMalcolmSubFeatures() {
        int deviceId = CtSoundCoreManager.instance().getDeviceID();

        if(	deviceId != 14 &&
            deviceId != 12 )
        {
        initMalcolmParam();
        }
        else
        {
            mMalcolmParamInitComplete = true;	//By-pass param config query
            checkQueryFeatureComplete();
        }

        if (mIsMalcolmProfileSupported)
            initMalcolmProfile();
    }

    /**
     * Parameter init completes on the command 21 reply or on its failed acknowledgement; the
     * command 20 reply only fills the config maps.
     */
    private void initMalcolmParam() {
        byte[] payload = new byte[1];
        payload[0] = (byte) 0;
        sendCommand(20, payload, payload.length);

        payload = new byte[1];
        payload[0] = (byte) 0;
        sendCommand(21, payload, payload.length);
    }

    /**
     * Always asks for type 0 profiles. Type 1 is asked for only for device ids other than 14 and
     * 12; those two get mMicProfileInitComplete set instead, so completion does not wait on a mic
     * reply.
     */
    private void initMalcolmProfile() {
        byte type = 0;
        initMalcolmProfile(type);

        int deviceId = CtSoundCoreManager.instance().getDeviceID();
        if(	deviceId != 14 &&
            deviceId != 12 )
        {
            type = 1;
            initMalcolmProfile(type);
        }
        else
        {
            // By-pass the microphone profile query for these devices
            mMicProfileInitComplete = true;
            checkQueryFeatureComplete();
        }
    }

    /**
     * Public entry for refreshing one profile list. It does nothing while profiles are
     * unsupported, sends command 25 with the type byte for types 0 and 1, and only logs any other
     * type.
     */
    public void initMalcolmProfile(byte profileType) {
        if (mIsMalcolmProfileSupported == false) {
            CtUtilityLogger.e(TAG, "Profile feature not supported.");
            return;
        }

        byte[] payload;
        switch (profileType) {
            case 0:
                payload = new byte[]{ (byte) 0 };
                sendCommand(25, payload, payload.length);
                break;
            case 1:
                payload = new byte[]{ (byte) 1 };
                sendCommand( 25, payload, payload.length );
                break;
            default:
                CtUtilityLogger.e(TAG, "Invalid profile type specified.");
                break;
        }
    }

    /**
     * Called after the advanced mask is decoded; each helper re-checks its supported flag and
     * sends its query only while its init is incomplete.
     */
    void initAdvancedSubFeatures() {
        if( mIsLEDControlSupported )
            initSupportedLEDControls();

        if( mIsJackSelectorControlSupported )
            initSupportedJackSelectorControls();
    }

    private boolean initSupportedLEDControls() {
        if( mIsLEDControlSupported == false )
            return false;

        if( mLEDControlInitComplete == false )
            sendCommand( 58, new byte[]{ (byte) 2 }, 1 );
        return true;
    }

    private boolean initSupportedJackSelectorControls() {
        if( mIsJackSelectorControlSupported == false )
            return false;

        if( mJackSelectorControlInitComplete == false )
            sendCommand( 60, new byte[] { (byte) 2 }, 1 );
        return true;
    }

    /**
     * Packets are read as byte 1 command, byte 2 payload length, payload from byte 3. Packets
     * shorter than 3 bytes and commands with no case return false; otherwise the result is
     * whatever the handler reports about recognising the reply.
     */
    boolean processResponse(byte[] packet) {
        boolean processed = false;
        int len = packet.length;

        if (len < 3)
            return false;

        int command = Utility.unsigned(packet[1]);
        int payloadLength = Utility.unsigned(packet[2]);
        CtUtilityLogger.v(TAG, "processResponse() - command: " + Integer.toHexString(command) + ", payload length: " + payloadLength);

        switch (command)
        {
            case 2:
                processed = processAcknowledge( packet, payloadLength );
                break;

            case 57:
                processed = processFeatureControl( packet, payloadLength );
                break;

            case 5:
                processed = processFeatureSupport( packet, payloadLength );
                break;

            case 16:
                processed = processSubFeatureSupport(packet, payloadLength);
                break;

            case 20:
                processed = processGetParamConfig(packet, payloadLength);
                break;

            case 21:
                processed = processGetCustomizationQuery(packet, payloadLength);
                break;

            case 25:
                processed = processGetMalcolmProfileInformation(packet, payloadLength);
                break;

            case 32:
                processed = processHardwareSubFeatures( packet, payloadLength );
                break;

            ///////////////////////////////////////
            // Audio Control
            ///////////////////////////////////////
            case 33:
                processed = processGetAudioControlInformation( packet, payloadLength );
                break;

            case 34:
                processed = processGetAudioLevelRanges( packet, payloadLength );
                break;

            ///////////////////////////////////////
            // Hardware Button
            ///////////////////////////////////////
            case 38:
                processed = processHardwareButton( packet, payloadLength );
                break;

            ///////////////////////////////////////
            // Battery Control
            ///////////////////////////////////////
            case 39:
                processed = processBatteryLevel( packet, payloadLength );
                break;

            case 40:
                processed = processBatteryStatus( packet, payloadLength );
                break;

            ///////////////////////////////////////
            // Speaker Configuration
            ///////////////////////////////////////
            case 41:
                processed = processSpeakerConfiguration( packet, payloadLength );
                break;

            ///////////////////////////////////////
            // Advanced Control Subfeatures
            ///////////////////////////////////////
            case 48:
                processed = processAdvancedSubFeatures( packet, payloadLength );
                break;
            case 58:
                processed = processLedControl( packet, payloadLength );
                break;
            case 60:
                processed = processJackSelectorControl( packet, payloadLength );
                break;
        }
        return processed;
    }

    /**
     * Byte 3 names the acknowledged command and byte 4 its result, so a failed query still closes
     * its pending step. The command 57 case carries no op code: it sets the first unset flag in
     * read-write, read-only, write-only order, the order querySubFeatures sends them. A result of
     * 1, or any other command, returns false.
     */
    private boolean processAcknowledge( byte[] packet, int payloadLength ) {
        boolean processed = false;

        int command = Utility.unsigned(packet[3]);
        int opResult = Utility.unsigned(packet[4]);
        // a result other than 1 marks the pending query of that command as done
        if (opResult != 1) {
            switch (command) {
                case 21:
                    if( !mMalcolmParamInitComplete ) {
                        mMalcolmParamInitComplete = true;
                        checkQueryFeatureComplete();
                    }
                    processed = true;
                    break;
                case 48:
                    mAdvancedSubfeatureQueried = true;
                    checkQueryFeatureComplete();
                    processed = true;
                    break;
                case 57:
                    if( !mFeatureControlReadWriteInitComplete )
                        mFeatureControlReadWriteInitComplete = true;
                    else if( !mFeatureControlReadOnlyInitComplete )
                        mFeatureControlReadOnlyInitComplete = true;
                    else if( !mFeatureControlWriteOnlyInitComplete )
                        mFeatureControlWriteOnlyInitComplete = true;

                    mFeatureCtrlSubfeatureQueried = mFeatureControlReadWriteInitComplete
                            && mFeatureControlReadOnlyInitComplete
                            && mFeatureControlWriteOnlyInitComplete;
                    checkQueryFeatureComplete();
                    processed = true;
                    break;
            }
        }

        return processed;
    }

    private boolean processFeatureSupport( byte[] packet, int payloadLength ) {
        boolean processed = false;
        // Only a 4-byte payload is handled; any other length returns false and leaves every group
        // flag as it was, so the subfeature stage is not started.
        if( payloadLength == 4 ) {
            processed = true;
            int supportFeatureMask = Utility.formIntLE(packet, 3);

            // Each group flag comes from Utility.isFeatureSupported against one bit value of the
            // mask; querySubFeatures then acts on these flags.
            mIsGeneralSupported             = Utility.isFeatureSupported(supportFeatureMask, 1);
            mIsMalcolmEfxSupported          = Utility.isFeatureSupported(supportFeatureMask, 2);
            mIsHwCtrlSupported              = Utility.isFeatureSupported(supportFeatureMask, 4);
            mIsAdvCtrlSupported             = Utility.isFeatureSupported(supportFeatureMask, 8);
            mIsFeatureCtrlSupported         = Utility.isFeatureSupported(supportFeatureMask, 16);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Feature Group Mask : " + Integer.toHexString(supportFeatureMask));
            querySubFeatures();
        }
        return processed;
    }

    private boolean processSubFeatureSupport(byte[] packet, int payloadLength) {
        boolean processed = false;
        // Only a 4-byte payload is handled. initMalcolmSubFeatures runs before
        // mMalcolmSubfeatureQueried is set, so the closing check here is the first that can count
        // this group as done.
        if( payloadLength == 4 ) {
            processed = true;

            int supportSubFeatureMask = Utility.formIntLE(packet, 3);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Sub Feature Mask : " + Integer.toHexString(supportSubFeatureMask));
            mSupportedMalcolmSubFeatureMask = supportSubFeatureMask;

            if( (supportSubFeatureMask & 0x1000) != 0 )
                mIsMalcolmProfileSupported = true;

            initMalcolmSubFeatures();

            mMalcolmSubfeatureQueried = true;
            checkQueryFeatureComplete();
        }
        return processed;
    }

    private boolean processGetParamConfig(byte[] payload, int payloadLen) {
        boolean processed = true;

        // The count sits in byte 4 and is 0 for packets of 4 bytes or fewer. Example: count 2
        // gives end 12, visiting entries at 6 and 9. The i+2 bound stops early on a short packet,
        // so only whole entries present are read.
        int count = payload.length > 4 ? Utility.unsigned(payload[4]) : 0;

        // entries of 3 bytes (type, index, value) start at offset 6
        int begin = 6;
        int end = begin + (count * 3);

        for (int i=begin; i<end && i+2 < payload.length; i+=3)
        {
            int type = Utility.unsigned(payload[i]);
            int index = Utility.unsigned(payload[i+1]);
            int entry = Utility.unsigned(payload[i+2]);

            // Entries with any other type byte are skipped.
            switch(type)
            {
                case 149:
                    mMalcolmParamConfigVIP.put(index, entry);
                    break;
                case 150:
                    mMalcolmParamConfig.put(index, entry);
                    break;
                case 151:
                    mMalcolmParamConfigDDD.put(index, entry);
                    break;
            }
        }

        return processed;
    }

    /**
     * Reply to command 21: fills the three range maps, then marks parameter init complete.
     */
    private boolean processGetCustomizationQuery(byte[] payload, int payloadLen) {
        boolean processed = true;

        int count = payload.length > 4 ? Utility.unsigned(payload[4]) : 0;

        // entries of 14 bytes (type, index, min, max, default) start at offset 5
        int begin = 5;
        // Example: count 2 gives end 33 and reads entries at 5 and 19. Each entry holds three
        // floats at i+2, i+6 and i+10, built via Float.intBitsToFloat. The i+13 bound keeps only
        // whole entries.
        int end = begin + (count * 14);

        for (int i=begin; i<end && i+13 < payload.length; i+=14)
        {
            int type= Utility.unsigned(payload[i]);
            int index = Utility.unsigned(payload[i+1]);

            float minVal = Float.intBitsToFloat( Utility.formIntLE(payload, i+2) );
            float maxVal = Float.intBitsToFloat( Utility.formIntLE(payload, i+6) );
            float defVal = Float.intBitsToFloat( Utility.formIntLE(payload, i+10));

            // The wire has no step; the default takes stParamRange's third place.
            stParamRange paramRange = new stParamRange(minVal, maxVal, defVal);

            switch(type)
            {
                case 149:
                    mMalcolmParamCustomRangeVIP.put(index, paramRange);
                    break;
                case 150:
                    mMalcolmParamCustomRange.put(index, paramRange);
                    break;
                case 151:
                    mMalcolmParamCustomRangeDDD.put(index, paramRange);
                    break;
            }
        }

        // Marked complete on any command 21 reply, even one with count 0 or with unknown types.
        mMalcolmParamInitComplete = true;
        checkQueryFeatureComplete();
        return processed;
    }

    private boolean processGetMalcolmProfileInformation(byte[] payload, int payloadLen) {
        CtUtilityLogger.i(TAG, "[SOUNDCORE_COMMAND_GETMALCOLMPROFILEINFORMATION]");

        boolean processed = true;

        // Header layout: byte 3 holds a block number in its low 7 bits and an additional-block
        // flag in bit 7, then type, total and count sit in bytes 4 to 6. Replies shorter than 7
        // bytes, or with a type other than 0 or 1, return true but change nothing.
        if (payload.length < 7)
            return processed;

        byte block = (byte) (payload[3] & 0x7F);
        boolean additionPacket = (payload[3] & 0x80) != 0;
        byte type = payload[4];
        byte total = payload[5];
        byte count = payload[6];

        // 0: playback, 1: record
        if( type != 0 && type != 1)
            return processed;

        // A fresh list per reply, so profiles from an earlier reply of the same type are dropped.
        if( type == 0 )
            mMalcolmProfilePlayback = new ArrayList<stProfileInfo>(Utility.unsigned(total));
        else
            mMalcolmProfileRecord = new ArrayList<stProfileInfo>(Utility.unsigned(total));

        // The type is 0 or 1 at this point, so it indexes the two-slot array directly.
        mProfileTotal[type] = total;

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] payloadLength : " + payloadLen);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Block : " + block);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Additional Block : " + additionPacket);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Total : " + mProfileTotal[type]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Count : " + count);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Type : " + type);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Start Index : " + 0);

        final int MALCOLM_PROFILE_LENGTH = 3;
        final int MALCOLM_PROFILE_PARAM_OFFSET = 7;

        // Entries are 3 bytes each from offset 7; the loop stops at the first entry that would run
        // past the packet, even if count claims more.
        for (int i=0; i<count; i++)
        {
            int index = MALCOLM_PROFILE_PARAM_OFFSET + (i*MALCOLM_PROFILE_LENGTH);
            if (index + 2 >= payload.length)
                break;
            int profileInfoInt =
                             (Utility.unsigned(payload[index])
                            | Utility.unsigned(payload[index+1]) << 8
                            | Utility.unsigned(payload[index+2]) << 16);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo : " + Integer.toHexString(profileInfoInt));

            // Bit layout of one entry, traced for bytes 0x81 0x45 0x03. Byte 0 gives default yes
            // and slot 1. Byte 1 gives auto-save yes from bit 6, profile id 5 from its low 6 bits,
            // and updatable because bit 7 is clear. Byte 2 gives customizable because bit 7 is
            // clear, and param count 3 from its low 7 bits.
            boolean isDefault = 	(payload[index] & 0x80) != 0;
            boolean isAutoSave = 	(payload[index+1] & 0x40) != 0;
            boolean isUpdatable =   (payload[index+1] & 0x80) == 0;
            boolean isCustomizable =(payload[index+2] & 0x80) == 0;

            byte profileSlotId = (byte)(payload[index] & 0x7F);
            byte profileId = 	 (byte)(payload[index+1] & 0x3F);

            byte paramCount =  (byte)(payload[index+2] & 0x7F);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - type: " + profileSlotId);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - subType: " + profileId);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - paramCount: " + paramCount);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isDefault: " + isDefault);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isAutoSave: " + isAutoSave);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isUpdatable: " + isUpdatable);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isCustomizable: " + isCustomizable);

            stProfileInfo profileInfo = new stProfileInfo(isDefault, isAutoSave,
                    isUpdatable, isCustomizable, profileSlotId, profileId, paramCount);

            if( type == 0 )
                mMalcolmProfilePlayback.add(profileInfo);
            else
                mMalcolmProfileRecord.add(profileInfo);
        }

        // The speaker or microphone flag is set even when the loop read no entries, so an empty
        // reply does not stall completion.
        if( type == 0 ) {
            mSpkProfileInitComplete = true;
            giveNotification( CtSoundCoreManager.EVENT.INIT_SPEAKER_PROFILES_COMPLETE );
        }
        else {
            mMicProfileInitComplete = true;
            giveNotification( CtSoundCoreManager.EVENT.INIT_MICROPHONE_PROFILES_COMPLETE );
        }
        checkQueryFeatureComplete();

        // Forwards the command byte and the profile type to DEVICE_RFCOMM_INPUTSTREAM listeners.
        Object[] args = new Object[2];
        args[0] = new Integer(Utility.unsigned(payload[1]));
        args[1] = type;
        CtSoundCoreManager.instance().giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);

        return processed;
    }

    /**
     * Reads the subfeature mask from byte 3 and sets one flag per bit from 0x1 to 0x40. It then
     * either sends detail queries or, when none of the four detailed subfeatures is listed, marks
     * details complete. Always returns true.
     */
    private boolean processHardwareSubFeatures( byte[] packet, int payloadLength ) {
        //Hardware Control Sub Feature
        mSupportedHardwareSubFeatureMask = Utility.formIntLE(packet, 3);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedHardwareSubFeatureMask : " + Long.toHexString(mSupportedHardwareSubFeatureMask));

        if( (mSupportedHardwareSubFeatureMask & 0x1L) != 0 )
            mIsAudioControlSupported = true;

        if( (mSupportedHardwareSubFeatureMask & 0x2L) != 0 )
            mIsHwButtonSupported = true;

        if( (mSupportedHardwareSubFeatureMask & 0x4L) != 0 )
            mIsBatteryControlSupported = true;

        if( (mSupportedHardwareSubFeatureMask & 0x8L) != 0 )
            mIsSpeakerConfigurationSupported = true;

        if( (mSupportedHardwareSubFeatureMask & 0x10L) != 0 )
            mIsMixerControlSupported = true;

        if( (mSupportedHardwareSubFeatureMask & 0x20L) != 0 )
            mIsSpeakerModelSelectionControlSupported = true;

        if( (mSupportedHardwareSubFeatureMask & 0x40L) != 0 )
            mIsSpeakerPresetSelectionControlSupported = true;

        // Mixer, model selection and preset selection have no detail query, so they do not stop
        // the details flag from being set here.
        if( !mIsAudioControlSupported
                && !mIsHwButtonSupported
                && !mIsBatteryControlSupported
                && !mIsSpeakerConfigurationSupported )
            mHardwareSubfeatureDetailsQueried = true;
        else
            initHardwareSubFeatures();


        // Set last, so the following check is the first to evaluate this group with the new
        // subfeature flags.
        mHardwareSubfeatureQueried = true;
        checkQueryFeatureComplete();

        return true;
    }

    ///////////////////////////////////////
    // Audio Control
    ///////////////////////////////////////
    private boolean processGetAudioControlInformation( byte[] packet, int payloadLength ) {

        CtUtilityLogger.i(TAG, "[SOUNDCORE_COMMAND_GETAUDIOCONTROLINFORMATION]");

        // Header layout: total in byte 3, count in byte 4, then two bytes that are only logged.
        // Packets under 7 bytes return true and change nothing.
        if( packet.length < 7 )
            return true;

        //Total Packet
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] payloadLen : " + payloadLength);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Total : " + packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Count : " + packet[4]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Additional Packet : " + packet[5]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Start Index : " + packet[6]);

        // The list is rebuilt on every reply, with the total as its initial capacity.
        mAudioControlList = new ArrayList<stAudioControl>(Utility.unsigned(packet[3]));
        for( int i = 0; i < packet[4]; i++ )
        {
            // stop at the end of the payload
            if( (2*i+3) >= payloadLength || (8+(2*i)) >= packet.length )
                break;
            // Each control is a 16-bit value from two bytes, low byte first. Example: bytes 0x45
            // 0x12 give 0x1245, which yields id 5 from bits 0 to 5, bits 6 and 9 set, bits 7, 8,
            // 10 and 11 clear, and 1 from bits 12 to 15.
            short audioControlInfo = (short)(Utility.unsigned(packet[7+(2*i)])
                                | (Utility.unsigned(packet[8+(2*i)]) << 8));
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] AudioInfo[" + i + "] : " + Integer.toHexString(audioControlInfo));

            stAudioControl audioControl = new stAudioControl((byte) (audioControlInfo & 0x3F),	// bit 0 -5
                                                (audioControlInfo & 0x40) != 0,		// bit 6
                                                (audioControlInfo & 0x80) != 0,		// bit 7
                                                (audioControlInfo & 0x100) != 0,	// bit 8
                                                (audioControlInfo & 0x200) != 0,	// bit 9
                                                (audioControlInfo & 0x400) != 0,	// bit 10
                                                (audioControlInfo & 0x800) != 0,	// bit 11
                                                (byte) (audioControlInfo >> 12));	// bit 12 - 15
            mAudioControlList.add( audioControl );
        }

        // When no control has volume, no range query goes out, so level init completes here
        // instead of in processGetAudioLevelRanges.
        if( initSupportedAudioControlsLevel() == false ) {
            mAudioLevelInitComplete = true;
            checkQueryFeatureComplete();
        }
        return true;
    }

    private boolean processGetAudioLevelRanges( byte[] packet, int payloadLength ) {
        CtUtilityLogger.i(TAG, "[SOUNDCORE_COMMAND_GETAUDIOLEVELRANGES]");

        if( mAudioControlList == null || packet.length < 4 )
            return true;

        // Entries are 7 bytes: the control index at byte 5+7i, then max, min and step as two-byte
        // values, low byte first. Example: the second entry (i=1) uses index byte 12 and value
        // bytes 13 to 18, and is read only if byte 18 exists. Index bytes outside the list,
        // including negative ones, are skipped.
        for( int i = 0; i < packet[3]; i++ )
        {
            // stop at the end of the payload
            if( (i*7+2) >= payloadLength || (11+(i*7)) >= packet.length )
                break;
            int controlIndex = packet[5+(i*7)];
            if( controlIndex < 0 || controlIndex >= mAudioControlList.size() )
                continue;
            stAudioControl audioControl = mAudioControlList.get(controlIndex);
            short max = (short)(Utility.unsigned(packet[6+(i*7)]) | (packet[7+(i*7)] << 8));
            short min = (short)(Utility.unsigned(packet[8+(i*7)]) | (packet[9+(i*7)] << 8));
            short step = (short)(Utility.unsigned(packet[10+(i*7)]) | (packet[11+(i*7)] << 8));

            CtUtilityLogger.i(TAG, "AudioControl[" + packet[5+(i*7)] + "] Max[" + max + "] Min[" + min + "] Step[" + step + "]");
            audioControl.setAudioLevelRange( max, min, step );
        }

        // Level init is marked complete even when some entries were skipped or the loop ended
        // early.
        mAudioLevelInitComplete = true;
        checkQueryFeatureComplete();

        Object[] args = new Object[1];
        args[0] = new Integer(Utility.unsigned(packet[1]));
        CtSoundCoreManager.instance().giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);

        return true;
    }

    ///////////////////////////////////////
    // Hardware Button
    ///////////////////////////////////////
    private boolean processHardwareButton( byte[] packet, int payloadLength ) {
        boolean processed = false;
        int opResponse = Utility.unsigned(packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_HARDWAREBUTTON opResponse : " + Integer.toHexString(opResponse));

        // Op 2 stores the button mask from byte 4; only on its first arrival does it mark button
        // init complete and raise the event. Op 3 only stores the status-support mask. Other op
        // values return false.
        switch( opResponse ) {
            case 2:
                processed = true;
                mSupportedHardwareButtonMask = Utility.formIntLE(packet, 4);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedHardwareButtonMask : " + Long.toHexString(mSupportedHardwareButtonMask));

                if( mHardwareButtonInitComplete == false ) {
                    mHardwareButtonInitComplete = true;
                    checkQueryFeatureComplete();

                    Object[] args = new Object[3];
                    args[0] = new Integer(Utility.unsigned(packet[1]));
                    args[1] = new Integer(opResponse);
                    args[2] = new Long(mSupportedHardwareButtonMask);
                    CtSoundCoreManager.instance().giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
                }
                break;

            case 3:
                mSupportedHardwareButtonStatusSupportMask = Utility.formIntLE(packet, 4);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedHardwareButtonStatusSupportMask : "
                                                    + Long.toHexString(mSupportedHardwareButtonStatusSupportMask));
                processed = true;
                break;
        }
        return processed;
    }


    /**
     * Only op 2 is handled: when the battery object exists, bytes 4 to 6 are read as unsigned max,
     * min and step. This reply does not set mBatteryControlInitComplete; the status reply does.
     */
    boolean processBatteryLevel( byte [] packet, int payloadLength ) {
        boolean processed = false;

        int opResponse = Utility.unsigned(packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYLEVEL opResponse : " + Integer.toHexString(opResponse));

        switch( opResponse ) {
            case 2:
                processed = true;

                if( mBatteryControl != null ) {
                    short max = (short)Utility.unsigned(packet[4]);
                    short min = (short)Utility.unsigned(packet[5]);
                    short step = (short)Utility.unsigned(packet[6]);

                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Battery Level [Operation:"+opResponse+" Max:"+max+" Min:"+min+" Step:"+step+"]");
                    mBatteryControl.setBatteryLevelRange( max, min, step );
                }

                break;
        }
        return processed;
    }

    /**
     * Op 2 reads bit 0x1 as low-battery support and 0x2 as charging support. Battery init is
     * marked complete only when the battery object exists, but the completion check runs either
     * way.
     */
    boolean processBatteryStatus( byte[] packet, int payloadLength ) {
        boolean processed = false;

        int opResponse = Utility.unsigned(packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYSTATUS opResponse : " + Integer.toHexString(opResponse));

        switch( opResponse ) {
            case 2:
                processed = true;

                long batteryStatusMask;
                if( mBatteryControl != null ) {
                    batteryStatusMask = Utility.formIntLE(packet, 4);
                    boolean isLowBatteryIndicatorSupported = (batteryStatusMask & 0x1L) != 0;
                    boolean isChargingIndicatorSupported = (batteryStatusMask & 0x2L) != 0;

                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] batteryStatusMask : " + Long.toHexString(batteryStatusMask));
                    mBatteryControl.setStatusSupport(stBatteryControl.StatusSupport.LOW_BATTERY, isLowBatteryIndicatorSupported );
                    mBatteryControl.setStatusSupport(stBatteryControl.StatusSupport.CHARGING, isChargingIndicatorSupported );

                    mBatteryControlInitComplete = true;
                }
                checkQueryFeatureComplete();
                break;
        }
        return processed;
    }


    /**
     * Op 2 stores the configuration mask from byte 4 and marks speaker configuration complete;
     * other ops return false.
     */
    boolean processSpeakerConfiguration( byte[] packet, int payloadLength ) {
        boolean processed = false;
        int opResponse = Utility.unsigned(packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERCONFIGURATION opResponse : " + Integer.toHexString(opResponse));

        switch( opResponse ) {
            case 2:
                processed = true;

                mSupportedSpeakerConfigurationMask = Utility.formIntLE(packet, 4);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] mSupportedSpeakerConfigurationMask : " + Integer.toHexString(mSupportedSpeakerConfigurationMask));
                mSpeakerConfigurationInitComplete = true;
                checkQueryFeatureComplete();
                break;
        }
        return processed;
    }


    ///////////////////////////////////////
    // Advanced Control Subfeatures
    ///////////////////////////////////////
    boolean processAdvancedSubFeatures( byte[] packet, int payloadLength ) {
        // Bit 64 is not read. The LED and jack selector queries go out before the queried flag is
        // set, and when supported the group also waits on their replies.
        int supportedAdvancedFeaturesMask = Utility.formIntLE(packet, 3);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Advanced Control Sub Feature Mask : " + Long.toHexString(supportedAdvancedFeaturesMask));

        mIsBTAutoConnectSupported		        = Utility.isFeatureSupported(supportedAdvancedFeaturesMask, 1);
        mIsRoomCalibrationSupported 	        = Utility.isFeatureSupported(supportedAdvancedFeaturesMask, 2);
        mIsBTModularSystemSetupSupported        = Utility.isFeatureSupported(supportedAdvancedFeaturesMask, 4);
        mIsI2CPassthroughSupported		        = Utility.isFeatureSupported(supportedAdvancedFeaturesMask, 8);
        mIsLEDControlSupported			        = Utility.isFeatureSupported(supportedAdvancedFeaturesMask, 16);
        mIsJackSelectorControlSupported 	    = Utility.isFeatureSupported(supportedAdvancedFeaturesMask, 32);
        mIsWhiteNoiseControlSupported 	        = Utility.isFeatureSupported(supportedAdvancedFeaturesMask, 128);

        initAdvancedSubFeatures();

        mAdvancedSubfeatureQueried = true;
        checkQueryFeatureComplete();
        return true;
    }

    ///////////////////////////////////////
    // Feature Control
    ///////////////////////////////////////
    private boolean processFeatureControl( byte[] packet, int payloadLength ) {
        boolean processed = false;
        int opResponse = Utility.unsigned(packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_FEATURECONTROL opResponse : " + Integer.toHexString(opResponse));

        // Query supported ReadWrite control
        if( opResponse == 2 ) {
            processed = true;
            int supportedFeatureMask = Utility.formIntLE(packet, 4);
            // Only the read-write reply carries this second mask at byte 8; each bit marks a
            // feature that needs a reboot, at the same bit position as in the support mask.
            int resetRequiremntMask  = Utility.formIntLE(packet, 8);

            boolean aacSupported 	                    = (supportedFeatureMask & 0x1) != 0;
            boolean widebandBluetoothSupported          = (supportedFeatureMask & 0x2) != 0;
            boolean ancSupported 					    = (supportedFeatureMask & 0x4) != 0;
            boolean restoreDefaultSupported			    = (supportedFeatureMask & 0x8) != 0;
            boolean sirenSupported 					    = (supportedFeatureMask & 0x10) != 0;
            boolean directSupported 				    = (supportedFeatureMask & 0x20) != 0;
            boolean headphoneHighGainSupported 		    = (supportedFeatureMask & 0x40) != 0;
            boolean spdifInSupported                    = (supportedFeatureMask & 0x80) != 0;
            boolean powerAdapterHighWattageSupported    = (supportedFeatureMask & 0x100) != 0;

            boolean aacRebootRequired = (resetRequiremntMask & 0x1) != 0;
            boolean widebandBluetoothRebootRequired = (resetRequiremntMask & 0x2) != 0;
            boolean ancEnableRebootRequired	= (resetRequiremntMask & 0x4) != 0;
            boolean restoreRebootRequired 	= (resetRequiremntMask & 0x8) != 0;
            boolean headphoneHighGainRebootRequired = (resetRequiremntMask & 0x40) != 0;
            boolean sirenEnableRebootRequired = (resetRequiremntMask & 0x10) != 0;
            boolean directRebootRequired = (resetRequiremntMask & 0x20) != 0;
            boolean spdifInRebootRequired = (resetRequiremntMask & 0x80) != 0;
            boolean powerAdapterHighWattageRebootRequired = (resetRequiremntMask & 0x100) != 0;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] supportedFeatureMask : " + Long.toHexString(supportedFeatureMask));
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] resetRequirementMask : " + Long.toHexString(resetRequiremntMask));

            // Every supported feature is added with the read-write permission and its own reboot
            // bit.
            stFeatureControl.Permission permission = stFeatureControl.Permission.READ_WRITE;
            if( mFeatureControl == null ) mFeatureControl = new stFeatureControl();
            if( aacSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.AAC_CODEC, permission, aacRebootRequired );
            if( widebandBluetoothSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.WIDE_BAND_BLUETOOTH_STREAMING, permission, widebandBluetoothRebootRequired);
            if( ancSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.ANC, permission, ancEnableRebootRequired );
            if( restoreDefaultSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.RESTORE_DEFAULT, permission, restoreRebootRequired );
            if( sirenSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.SIREN, permission, sirenEnableRebootRequired );
            if( directSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.DIRECT_MODE, permission, directRebootRequired );
            if( headphoneHighGainSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN, permission, headphoneHighGainRebootRequired );
            if( spdifInSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.SPDIF_IN_DIRECT, permission, spdifInRebootRequired );
            if( powerAdapterHighWattageSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE, permission, powerAdapterHighWattageRebootRequired );

            mFeatureControlReadWriteInitComplete = true;
            // Stays false until the read-only and write-only replies, or their failed
            // acknowledgements, have also been handled.
            mFeatureCtrlSubfeatureQueried =  mFeatureControlReadWriteInitComplete
                    && mFeatureControlReadOnlyInitComplete
                    && mFeatureControlWriteOnlyInitComplete;
            checkQueryFeatureComplete();

            Object[] args = new Object[2];
            args[0] = new Integer(Utility.unsigned(packet[1]));
            args[1] = new Integer(opResponse);
            CtSoundCoreManager.instance().giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }

        // Query supported ReadOnly control
        if( opResponse == 3 ) {
            processed = true;
            int supportedFeatureMask = Utility.formIntLE(packet, 4);

            boolean aacSupported 	                    = (supportedFeatureMask & 0x1) != 0;
            boolean widebandBluetoothSupported          = (supportedFeatureMask & 0x2) != 0;
            boolean ancSupported 					    = (supportedFeatureMask & 0x4) != 0;
            boolean restoreDefaultSupported			    = (supportedFeatureMask & 0x8) != 0;
            boolean sirenSupported 					    = (supportedFeatureMask & 0x10) != 0;
            boolean directSupported 				    = (supportedFeatureMask & 0x20) != 0;
            boolean headphoneHighGainSupported 		    = (supportedFeatureMask & 0x40) != 0;
            boolean spdifInSupported                    = (supportedFeatureMask & 0x80) != 0;
            boolean powerAdapterHighWattageSupported    = (supportedFeatureMask & 0x100) != 0;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] supportedFeatureMask_ReadOnly : " + Long.toHexString(supportedFeatureMask));

            //feature
            stFeatureControl.Permission permission = stFeatureControl.Permission.READ_ONLY;
            if( mFeatureControl == null ) mFeatureControl = new stFeatureControl();
            if( aacSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.AAC_CODEC, permission );
            if( widebandBluetoothSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.WIDE_BAND_BLUETOOTH_STREAMING, permission);
            if( ancSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.ANC, permission );
            if( restoreDefaultSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.RESTORE_DEFAULT, permission );
            if( sirenSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.SIREN, permission );
            if( directSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.DIRECT_MODE, permission );
            if( headphoneHighGainSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN, permission );
            if( spdifInSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.SPDIF_IN_DIRECT, permission );
            if( powerAdapterHighWattageSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE, permission );

            mFeatureControlReadOnlyInitComplete = true;
            mFeatureCtrlSubfeatureQueried =  mFeatureControlReadWriteInitComplete
                    && mFeatureControlReadOnlyInitComplete
                    && mFeatureControlWriteOnlyInitComplete;
            checkQueryFeatureComplete();

            Object[] args = new Object[2];
            args[0] = new Integer(Utility.unsigned(packet[1]));
            args[1] = new Integer(opResponse);
            CtSoundCoreManager.instance().giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }

        // Query supported WriteOnly control
        if( opResponse == 4 ) {
            processed = true;
            int supportedFeatureMask = Utility.formIntLE(packet, 4);

            boolean aacSupported 	                    = (supportedFeatureMask & 0x1) != 0;
            boolean widebandBluetoothSupported          = (supportedFeatureMask & 0x2) != 0;
            boolean ancSupported 					    = (supportedFeatureMask & 0x4) != 0;
            boolean restoreDefaultSupported			    = (supportedFeatureMask & 0x8) != 0;
            boolean sirenSupported 					    = (supportedFeatureMask & 0x10) != 0;
            boolean directSupported 				    = (supportedFeatureMask & 0x20) != 0;
            boolean headphoneHighGainSupported 		    = (supportedFeatureMask & 0x40) != 0;
            boolean spdifInSupported                    = (supportedFeatureMask & 0x80) != 0;
            boolean powerAdapterHighWattageSupported    = (supportedFeatureMask & 0x100) != 0;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] supportedFeatureMask_ReadOnly : " + Long.toHexString(supportedFeatureMask));

            //feature
            stFeatureControl.Permission permission = stFeatureControl.Permission.WRITE_ONLY;
            if( mFeatureControl == null ) mFeatureControl = new stFeatureControl();
            if( aacSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.AAC_CODEC, permission );
            if( widebandBluetoothSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.WIDE_BAND_BLUETOOTH_STREAMING, permission);
            if( ancSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.ANC, permission );
            if( restoreDefaultSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.RESTORE_DEFAULT, permission );
            if( sirenSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.SIREN, permission );
            if( directSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.DIRECT_MODE, permission );
            if( headphoneHighGainSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.HEADPHONE_HIGH_GAIN, permission );
            if( spdifInSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.SPDIF_IN_DIRECT, permission );
            if( powerAdapterHighWattageSupported )
                mFeatureControl.addFeatureSupport(stFeatureControl.Feature.POWER_ADAPTER_HIGH_WATTAGE, permission );

            mFeatureControlWriteOnlyInitComplete = true;
            mFeatureCtrlSubfeatureQueried =  mFeatureControlReadWriteInitComplete
                    && mFeatureControlReadOnlyInitComplete
                    && mFeatureControlWriteOnlyInitComplete;
            checkQueryFeatureComplete();

            Object[] args = new Object[2];
            args[0] = new Integer(Utility.unsigned(packet[1]));
            args[1] = new Integer(opResponse);
            CtSoundCoreManager.instance().giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, args);
        }
        return processed;
    }

    /**
     * Op 2 stores the LED mask from byte 4 and marks LED init complete; other ops return false.
     */
    private boolean processLedControl( byte[] packet, int payloadLength ) {
        boolean processed = false;
        int opResponse = Utility.unsigned(packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_LEDCONTROL opResponse : " + Integer.toHexString(opResponse));

        switch( opResponse ) {
            case 2 :
                processed = true;

                mSupportedLEDControlMask = Utility.formIntLE(packet, 4);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedLLEDControlMask : " + Long.toHexString(mSupportedLEDControlMask));
                mLEDControlInitComplete = true;
                checkQueryFeatureComplete();
                break;
        }

        return processed;
    }

    private boolean processJackSelectorControl( byte[] packet, int payloadLength ) {
        boolean processed = false;
        int opResponse = Utility.unsigned(packet[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_JACKSELECTORCONTROL opResponse : "
                                            + Integer.toHexString(opResponse));

        if( opResponse == 2 )
        {
            processed = true;

            // Values are 4 bytes each from offset 8, and the loop stops at the first one that
            // would pass the end. Example: count 2 reads ints at 8 and 12 and needs a packet of at
            // least 16 bytes.
            int count = Utility.unsigned(packet[4]);
            mSupportedJackSelectorControlList = new ArrayList<Integer>();
            for (int i = 0; i < count; i++)
            {
                if( 11+(i*4) >= packet.length )
                    break;
                mSupportedJackSelectorControlList.add( Utility.formIntLE(packet, 8+(i*4)) );
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] mSupportedJackSelectorControlList - " + i + " : "
                        + Long.toHexString(mSupportedJackSelectorControlList.get(i)));
            }

            // Marked complete even when the count is 0 or the entries were cut short.
            mJackSelectorControlInitComplete = true;
            checkQueryFeatureComplete();
        }

        return processed;
    }

}
