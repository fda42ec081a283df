/*
 * Switches seven audio effects on the device and reports their states, and keeps the quick
 * control's polling interval in the app's shared preferences. Setters go through setEnable, which
 * sends 1 or 0 for the effect's enable parameter. getQuickControlSettingsEnable only sends read
 * requests; the device's replies arrive later in handle, which maps each returned parameter back
 * to its Effect and tells every listener. No switch state is kept here, so listeners learn values
 * only from replies.
 */
package com.fennolor.central.device;

import android.content.Context;

import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;

/**
 * The effect switches of the quick-control notification, and its polling interval, which the app
 * keeps in its preferences.
 */
public class QuickControlSettings extends DeviceSettings<QuickControlSettings.Listener> {
    private static final String PREFERENCE_POLLING_INTERVAL = "Quick Control Polling Interval";
    private static final int DEFAULT_POLLING_INTERVAL = 60 * 1000;

    /**
     * Surround is CMSS-3D, Bass is X-Bass, FX is the voice effect; the others keep their names.
     */
    public enum Effect {
        SURROUND(etFeature.eFeature_Effects_CMSS3D, etParam.eParamCMSS3D_Enable),
        CRYSTALIZER(etFeature.eFeature_Effects_Crystalizer, etParam.eParamCrystalizer_Enable),
        BASS(etFeature.eFeature_Effects_XBass, etParam.eParamXBass_Enable),
        SMART_VOLUME(etFeature.eFeature_Effects_SmartVolume, etParam.eParamSmartVolume_Enable),
        DIALOG_PLUS(etFeature.eFeature_Effects_DialogPlus, etParam.eParamDialogPlus_Enable),
        GRAPHIC_EQ(etFeature.eFeature_Effects_GraphicEQ, etParam.eParamEQ_Enable),
        VOICE_FX(etFeature.eFeature_Effects_VoiceFX, etParamVIP.eParamVIPVFX_Enable);

        final etFeature mFeature;
        /**
         * Typed as Enum<?> because the switch of VOICE_FX is an etParamVIP while every other
         * effect's is an etParam; setEnable and handle deal with both kinds.
         */
        final Enum<?> mParam;

        Effect(etFeature feature, Enum<?> param) {
            mFeature = feature;
            mParam = param;
        }
    }

    public interface Listener {
        void updateEnable(Effect effect, boolean enable);
    }

    public QuickControlSettings(DeviceControl dc) {
        super(dc);
    }

    public void setSurroundEnable(boolean enable) {
        setEnable(Effect.SURROUND, enable);
    }

    public void setCrystalizerEnable(boolean enable) {
        setEnable(Effect.CRYSTALIZER, enable);
    }

    public void setBassEnable(boolean enable) {
        setEnable(Effect.BASS, enable);
    }

    public void setSmartVolumeEnable(boolean enable) {
        setEnable(Effect.SMART_VOLUME, enable);
    }

    public void setDialogPlusEnable(boolean enable) {
        setEnable(Effect.DIALOG_PLUS, enable);
    }

    public void setGraphicEQEnable(boolean enable) {
        setEnable(Effect.GRAPHIC_EQ, enable);
    }

    public void setVoiceFXEnable(boolean enable) {
        setEnable(Effect.VOICE_FX, enable);
    }

    private void setEnable(Effect effect, boolean enable) {
        // The library takes etParam and etParamVIP through separate overloads, so the cast picks
        // the call; true is sent as 1 and false as 0.
        if (effect.mParam instanceof etParam) {
            lib().SetParamValue(etContext.eContext_Standard, effect.mFeature, (etParam) effect.mParam, enable ? 1 : 0);
        } else {
            lib().SetParamValue(etContext.eContext_Standard, effect.mFeature, (etParamVIP) effect.mParam, enable ? 1 : 0);
        }
    }

    /**
     * Asks for every switch; each answer reaches Listener.updateEnable.
     */
    public void getQuickControlSettingsEnable() {
        // The batch covers every effect but the last and casts each parameter to etParam, so
        // VOICE_FX, the only etParamVIP, must stay the final constant; with seven effects the
        // batch holds six entries.
        stParamEx params = new stParamEx(Effect.values().length - 1);
        for (int i = 0; i < params.numParam; i++) {
            params.feature[i] = Effect.values()[i].mFeature;
            params.param[i] = (etParam) Effect.values()[i].mParam;
        }
        lib().GetParamValues(etContext.eContext_Standard, params);
        // The voice effect switch needs its own request, since the batch above carries only
        // etParam entries.
        lib().GetParamValue(etContext.eContext_Standard, Effect.VOICE_FX.mFeature, (etParamVIP) Effect.VOICE_FX.mParam);
    }

    /**
     * In milliseconds; 60 s until one is set.
     */
    public int getPollingInterval() {
        Context context = mDevice.getContext();
        // With no context the 60 000 ms default is returned; a stored value is returned as saved,
        // with no range check.
        return context == null ? DEFAULT_POLLING_INTERVAL : context.getSharedPreferences(DeviceServices.PREFERENCE_FILE,
                Context.MODE_PRIVATE).getInt(PREFERENCE_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL);
    }

    public void setPollingInterval(int intervalInMilliseconds) {
        Context context = mDevice.getContext();
        // Without a context the new interval is dropped silently; apply() writes the preference
        // asynchronously.
        if (context != null) {
            context.getSharedPreferences(DeviceServices.PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                    .putInt(PREFERENCE_POLLING_INTERVAL, intervalInMilliseconds).apply();
        }
    }

    @Override
    void handle(Object arg) {
        if (arg instanceof GetParamCallback) {
            GetParamCallback reply = (GetParamCallback) arg;
            for (int i = 0; i < reply.count(); i++) {
                for (Effect effect : Effect.values()) {
                    // Parameters are enum constants, so identity comparison matches; any nonzero
                    // value counts as enabled, and a reply for a parameter outside Effect reaches
                    // no listener.
                    if (reply.param(i) == effect.mParam) {
                        for (Listener listener : listeners()) {
                            listener.updateEnable(effect, reply.value(i) != 0);
                        }
                    }
                }
            }
        }
    }
}
