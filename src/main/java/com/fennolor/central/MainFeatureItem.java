/*
 * Maps a main-screen feature mask to its label string and its icon drawable. Each lookup switches
 * on one exact mask value and starts from the settings label or icon. An unmatched value, a
 * combination of masks or ITEM_MASK_ADVANCED_FEATURES therefore gets the settings resources. Only
 * the speaker and mic profile labels depend on device state, through the profile counts in
 * ProfileSettings.
 */
package com.fennolor.central;

import com.fennolor.central.device.ProfileSettings;

public class MainFeatureItem
{
   /**
    * Each mask is a distinct single bit from 0x0001 to 0x1000, so masks can be ORed into a set;
    * the lookups below take one mask at a time.
    */
   public static final int ITEM_MASK_SPEAKER_PROFILE      = 0x0001;
   public static final int ITEM_MASK_MIC_PROFILE          = 0x0002;
   public static final int ITEM_MASK_SCOUT_MODE           = 0x0004;
   public static final int ITEM_MASK_SPEAKER_CONFIGURATION= 0x0008;
   public static final int ITEM_MASK_SPEAKER_SETUP        = 0x0010;
   public static final int ITEM_MASK_CINEMATIC            = 0x0020;
   public static final int ITEM_MASK_MIXER                = 0x0040;
   public static final int ITEM_MASK_BATTERY              = 0x0080;
   public static final int ITEM_MASK_REMOTE               = 0x0100;
   public static final int ITEM_MASK_USER_PROFILE         = 0x0200;
   public static final int ITEM_MASK_ADVANCED_FEATURES    = 0x0400;
   public static final int ITEM_MASK_BLUETOOTH            = 0x0800;
   public static final int ITEM_MASK_SETTING              = 0x1000;

   public static int getItemLabelId( int featureMask )
   {
      // Default for any mask not matched below, for example 0x0003 or 0x0400.
      int itemLabelId = R.string.item_settings;
      switch (featureMask)
      {
         case ITEM_MASK_SPEAKER_PROFILE:
            itemLabelId = R.string.item_sbx_pro_profile;
            // A count of one speaker profile or fewer switches the label to item_sbx_pro: 1
            // profile gives item_sbx_pro, while 3 keep item_sbx_pro_profile. A null
            // profileSettings also keeps item_sbx_pro_profile.
            ProfileSettings profileSettings = AppServices.instance().deviceServices().profileSettings();
            if(null != profileSettings )
            {
               if (profileSettings.getNumSpkProfiles() <= 1)
                  itemLabelId = R.string.item_sbx_pro;
            }
            break;

         case ITEM_MASK_MIC_PROFILE:
            itemLabelId = R.string.item_crystalvoice_profile;
            // The variable declared in the speaker case is in scope for the whole switch block, so
            // this case assigns it instead of declaring a new one.
            profileSettings = AppServices.instance().deviceServices().profileSettings();
            // Same rule as the speaker case: a mic profile count of 0 or 1 switches to
            // item_crystalvoice.
            if(null != profileSettings)
            {
               if (profileSettings.getNumMicProfiles() <= 1)
                  itemLabelId = R.string.item_crystalvoice;
            }
            break;

         case ITEM_MASK_SCOUT_MODE:
            itemLabelId = R.string.item_scoutmode;
            break;

         case ITEM_MASK_SPEAKER_SETUP:
            itemLabelId = R.string.item_speaker_setup;
            break;

         case ITEM_MASK_SPEAKER_CONFIGURATION:
            itemLabelId = R.string.item_speaker_configuration;
            break;

         case ITEM_MASK_BATTERY:
            itemLabelId = R.string.item_battery;
            break;

         case ITEM_MASK_MIXER:
            itemLabelId = R.string.item_mixer;
            break;

         case ITEM_MASK_REMOTE:
            itemLabelId = R.string.item_remote;
            break;

         case ITEM_MASK_USER_PROFILE:
            itemLabelId = R.string.item_profile;
            break;

         case ITEM_MASK_CINEMATIC:
            itemLabelId = R.string.item_cinematic;
            break;

         case ITEM_MASK_BLUETOOTH:
            itemLabelId = R.string.item_bluetooth;
            break;

         case ITEM_MASK_SETTING:
            itemLabelId = R.string.item_settings;
            break;
      }

      return itemLabelId;
   }

   /**
    * Unlike the labels, icons do not depend on profile counts, so the speaker and mic profile
    * icons are fixed.
    */
   public static int getItemDrawableId( int featureMask )
   {
      // Same default as the labels: unmatched or combined masks get item_settings.
      int itemDrawableId = R.drawable.item_settings;
      switch (featureMask)
      {
         case ITEM_MASK_SPEAKER_PROFILE:
            itemDrawableId = R.drawable.item_sbx;
            break;

         case ITEM_MASK_MIC_PROFILE:
            itemDrawableId = R.drawable.item_crystalvoice;
            break;

         case ITEM_MASK_SCOUT_MODE:
            itemDrawableId = R.drawable.item_scoutmode;
            break;

         case ITEM_MASK_SPEAKER_SETUP:
            // The setup feature is drawn with the calibration icon, while its label is
            // item_speaker_setup.
            itemDrawableId = R.drawable.item_calibration;
            break;

         case ITEM_MASK_SPEAKER_CONFIGURATION:
            itemDrawableId = R.drawable.item_speaker_configuration;
            break;

         case ITEM_MASK_BATTERY:
            itemDrawableId = R.drawable.item_battery;
            break;

         case ITEM_MASK_MIXER:
            itemDrawableId = R.drawable.item_mixer;
            break;

         case ITEM_MASK_CINEMATIC:
            itemDrawableId = R.drawable.item_cinematic;
            break;

         case ITEM_MASK_REMOTE:
            itemDrawableId = R.drawable.item_remote;
            break;

         case ITEM_MASK_USER_PROFILE:
            itemDrawableId = R.drawable.item_user_profile;
            break;

         case ITEM_MASK_BLUETOOTH:
            itemDrawableId = R.drawable.item_bluetooth;
            break;

         case ITEM_MASK_SETTING:
            itemDrawableId = R.drawable.item_settings;
            break;
      }

      return itemDrawableId;
   }

   /**
    * Every listed type from 0 to 12, and any other byte, yields item_sbx, so the result is the
    * same for every profileType.
    */
   public static int getSBXProfileItemDrawableId(byte profileType)
   {
      int itemDrawableId = R.drawable.item_sbx;
      switch (profileType)
      {
         case 0:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 1:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 2:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 3:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 4:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 5:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 6:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 7:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 8:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 9:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 10:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 11:
            itemDrawableId = R.drawable.item_sbx;
            break;
         case 12:
            itemDrawableId = R.drawable.item_sbx;
            break;
      }

      return itemDrawableId;
   }
}
