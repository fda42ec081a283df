/*
 * Records which device features are supported, with each one's access permission and whether
 * changing it needs a reset. Package code registers entries with addFeatureSupport. The public
 * getters look entries up by feature and, for a feature never registered, fall back to UNDEFINED
 * or false and log a warning.
 */
package com.fennolor.lib.soundcoreMgr;

import android.util.SparseArray;

import com.fennolor.lib.utility.CtUtilityLogger;

public class stFeatureControl{
    private static final String TAG = "stFeatureControl";
	public enum Feature{
        AAC_CODEC,
        WIDE_BAND_BLUETOOTH_STREAMING,
        ANC,
        RESTORE_DEFAULT,
        SIREN,
        DIRECT_MODE,
        HEADPHONE_HIGH_GAIN,
        SPDIF_IN_DIRECT,
        POWER_ADAPTER_HIGH_WATTAGE,
    }
    
    public enum Permission{
        READ_WRITE,
        READ_ONLY,
        WRITE_ONLY,
        UNDEFINED
    }
    
    private class FeatureControl{
        public Feature mFeature = null;
        public Permission mPermission = Permission.UNDEFINED;
        public boolean mRequireReset = false; 
        
        FeatureControl(Feature feature, Permission permission, boolean requireReset){
            mFeature = feature;
            mPermission = permission;
            mRequireReset = requireReset;
        }
    }

    /**
     * Keyed by the Feature's ordinal, so there is at most one entry per feature; registering the
     * same feature again replaces the earlier entry.
     */
    private SparseArray<FeatureControl> mFeatureControl = new SparseArray<FeatureControl>();
    
	stFeatureControl()
	{
	}
    
    void addFeatureSupport(Feature feature, Permission permission, boolean requireReset){
        int key = feature.ordinal();
        FeatureControl featureControl = new FeatureControl(feature, permission, requireReset);
        mFeatureControl.put(key, featureControl);
    }
    
    /**
     * Same as the three-argument form with requireReset set to false.
     */
    void addFeatureSupport(Feature feature, Permission permission){
        int key = feature.ordinal();
        FeatureControl featureControl = new FeatureControl(feature, permission, false);
        mFeatureControl.put(key, featureControl);
    }
    
    /**
     * True only if the feature was registered, whatever its permission; unlike the other getters,
     * this one logs nothing.
     */
    public boolean isFeatureSupported(Feature feature){
        FeatureControl featureControl = mFeatureControl.get(feature.ordinal());
        if(featureControl != null){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * For example, a feature never registered returns UNDEFINED and logs a warning, and a null
     * feature throws at ordinal().
     */
    public Permission getFeaturePermision(Feature feature){
        Permission permission = Permission.UNDEFINED;
        if(mFeatureControl.get(feature.ordinal()) != null){
            permission = mFeatureControl.get(feature.ordinal()).mPermission;
        }else{
            CtUtilityLogger.w(TAG, "Feature Control: " + feature.name() + " is not supported!");
        }
        return permission;
    }
    
    /**
     * Returns false both for a registered feature that needs no reset and for an unregistered one,
     * so use isFeatureSupported to tell them apart.
     */
    public boolean getFeatureRequireReset(Feature feature){
        boolean requireReset = false;
        if(mFeatureControl.get(feature.ordinal()) != null){
            requireReset = mFeatureControl.get(feature.ordinal()).mRequireReset;
        }else{
            CtUtilityLogger.w(TAG, "Feature Control: " + feature.name() + " is not supported!");
        }
        return requireReset;
    }

}
