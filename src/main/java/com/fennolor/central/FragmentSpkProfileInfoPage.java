/*
 * Shows one speaker profile, chosen by the index passed to newInstance: its icon, its description
 * and a button that makes it the active profile. The page listens to ProfileSettings for speaker
 * profile changes. updateSpkProfile posts the new index to a Handler created in onCreate on the
 * main thread, and the button is updated there. The button is enabled only while this page's
 * profile differs from the active one. Pressing it loads the speaker profile and the EQ preset of
 * the same index.
 */
package com.fennolor.central;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.ProfileSettings;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentSpkProfileInfoPage extends Fragment implements ProfileSettings.SpkListener
{
   private static final String TAG = "FragmentSpkProfileInfoPage";

   // Platform service
   private DeviceServices mDeviceServices = null;

   /**
    * Index of the profile this page describes, read from the "profileInfoIndex" argument in
    * onCreate, or 0 when no arguments were set.
    */
   protected int mProfileInfoIndex = 0;

   // SetCurrentProfileButton
   private Button mSetProfile;
   /**
    * Last known active speaker profile, first read from the cache in onCreateView, then replaced
    * by each profile callback.
    */
   private int mCurrentProfileIndex;
   private ImageView mImageView;
   private TextView mTextView;

   public FragmentSpkProfileInfoPage()
   {
      mDeviceServices = AppServices.instance().deviceServices();
   }

   public static FragmentSpkProfileInfoPage newInstance(int profileInfoIndex)
   {
      CtUtilityLogger.i(TAG, "fragmentSpkProfileInfoPage");
      FragmentSpkProfileInfoPage fragment = new FragmentSpkProfileInfoPage();
      Bundle arguments = new Bundle();
      arguments.putInt("profileInfoIndex", profileInfoIndex);
      fragment.setArguments(arguments);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      CtUtilityLogger.d(TAG, "onCreate");
      super.onCreate(savedInstanceState);

      AppServices.instance().init(getActivity().getApplicationContext());

      // This page stays registered for profile callbacks until onPause removes it; onResume adds
      // it again.
      mDeviceServices.profileSettings().addSpkListener(this);
      mProfileInfoIndex = getArguments() != null ? getArguments().getInt("profileInfoIndex") : 0;

      mCallbackHandler = new CallbackHandler(this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      CtUtilityLogger.d(TAG, "onCreateView");

      View rootView = inflater.inflate(R.layout.fragment_profile_info_mobile, container, false);

      mImageView = (ImageView)rootView.findViewById(R.id.profile_image);
      mTextView = (TextView)rootView.findViewById(R.id.profile_info_text);
      mSetProfile = (Button) rootView.findViewById(R.id.set_current_profile);

      setProfileInfoImage();
      setProfileInfoText();

      mSetProfile.setOnClickListener(profileSelectionListener);
      // The initial state comes from the cached value; later changes come through
      // updateSpkProfile.
      mCurrentProfileIndex = mDeviceServices.profileSettings().getCachedActiveSpkProfile();

      mSetProfile.setVisibility(View.VISIBLE);
      // Example: on the page for index 2, a cached active profile of 2 disables the button and 0
      // enables it.
      mSetProfile.setEnabled( (mCurrentProfileIndex != mProfileInfoIndex) ? true : false );

      return rootView;
   }

   @Override
   public void onResume()
   {
      super.onResume();

      mDeviceServices.profileSettings().addSpkListener(this);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      mDeviceServices.profileSettings().removeSpkListener(this);
   }

   private void setProfile(int preset)
   {
      CtUtilityLogger.d(TAG, "setProfile()");
      mDeviceServices.profileSettings().loadSpkProfile(preset);
      // Relationship between profile and EQ. When loading profile, also set EQ to the same value
      mDeviceServices.eqSettings().loadPresetIndex(preset);
   }

   final View.OnClickListener profileSelectionListener = new View.OnClickListener()
   {
      public void onClick(View v)
      {
         if (v.getId() == R.id.set_current_profile)
         {
            // The page's own index is loaded, so the button always selects the profile this page
            // shows.
            setProfile(mProfileInfoIndex);
         }
      }
   };

   private CallbackHandler mCallbackHandler = null;

   private static final int SPK_PROFILE_CALLBACK = 1;

   /**
    * Reaches the page only through a weak reference, so a message that arrives after the page is
    * collected is dropped. Handler() with no arguments binds to the looper of the thread that
    * creates it.
    */
   class CallbackHandler extends Handler
   {
      private WeakReference<FragmentSpkProfileInfoPage> mTarget = null;

      CallbackHandler(FragmentSpkProfileInfoPage target)
      {
         mTarget = new WeakReference<FragmentSpkProfileInfoPage>(target);
      }

      @Override
      public void handleMessage(Message msg)
      {
         FragmentSpkProfileInfoPage target = mTarget.get();

         if (target != null)
         {
            switch (msg.what)
            {
               case SPK_PROFILE_CALLBACK:
                  CtUtilityLogger.i( TAG,"handleMessage, SPK_PROFILE_CALLBACK");
                  // msg.obj is the Integer that updateSpkProfile boxed into the message.
                  target.updateSpkProfileUI((Integer) (msg.obj));
                  break;

               default:
                  break;
            }
         }
      }
   }

   private void setProfileInfoImage()
   {
      CtUtilityLogger.d(TAG, "setProfileInfoImage");

      int index = mProfileInfoIndex;
      stProfileInfo pInfo = mDeviceServices.profileSettings().getSpkProfileInfo( index );

      if ( pInfo != null )
      {
         // SubType 0x00 picks the default icon and any other subtype picks the info icon; with no
         // profile info the layout's own image stays.
         if (pInfo.getSubType() == 0x00)
            mImageView.setImageResource( mDeviceServices.profileSettings().getSpkProfileResource( index, ProfileSettings.ProfileResource.ICON_DEFAULT));
         else
            mImageView.setImageResource( mDeviceServices.profileSettings().getSpkProfileResource( index, ProfileSettings.ProfileResource.ICON_INFO));

      }
   }

   private void setProfileInfoText()
   {
      CtUtilityLogger.d( TAG, "setProfileInfoText");

      // The returned value is used as a string resource id for the description.
      int text = mDeviceServices.profileSettings().getSpkProfileResource( mProfileInfoIndex, ProfileSettings.ProfileResource.DESCRIPTION );
      mTextView.setText(text);
   }

   /**
    * The image, readiness and category-count callbacks need no action on this page.
    */
   @Override
   public void updateSpkProfileImage()
   {
   }

   @Override
   public void updateSpkProfile( int currProfileIndex )
   {
      CtUtilityLogger.d(TAG, "updateSpkProfile()");

      // Posting through the handler moves the UI update onto the handler's thread instead of the
      // caller's.
      Message msg = Message.obtain(mCallbackHandler, SPK_PROFILE_CALLBACK, currProfileIndex);
      mCallbackHandler.sendMessage(msg);
   }

   private void updateSpkProfileUI(int currProfileIndex )
   {
      CtUtilityLogger.d( TAG, "updateSpkProfileUI()" );

      mCurrentProfileIndex = currProfileIndex;

      if(mCurrentProfileIndex == mProfileInfoIndex )
         mSetProfile.setEnabled(false);
      else
         mSetProfile.setEnabled(true);
   }

   @Override
   public void spkProfileReady()
   {
   }

   @Override
   public void spkProfileCategoryCountChange()
   {
   }
}
