/*
 * Shows the speaker-settings screen in a size-detecting fragment with mobile and tablet layouts,
 * and acts as the listener of its FragmentSpkSettingsController. createLayout initializes app
 * services, keeps the root view's context and builds the controller. onResume registers this page
 * with the controller and shows it, and onPause removes the page and hides the controller. When
 * the controller asks for information on a setting, showInfo opens it as a dialog on tablet-sized
 * displays and as a separate activity on other displays.
 */
package com.fennolor.central;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.fennolor.central.mobile.SpkConfigurationSettingsInfoActivity;
import com.fennolor.central.tablet.DialogFragmentSpkSettingsInfo;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;

public class FragmentSpkSettingsPage extends BaseSizeDetectionFragment implements
      FragmentSpkSettingsController.Listener
{
   private static final String TAG = "FragmentSpkSettingsPage";

   // Controller
   private FragmentSpkSettingsController mSpkSettingsFragmentController = null;
   private boolean mLayoutCreated = false;

   // Context
   private Context mViewContext;

   public FragmentSpkSettingsPage()
   {
   }

   public static FragmentSpkSettingsPage newInstance(int sectionNumber)
   {
      FragmentSpkSettingsPage fragment = new FragmentSpkSettingsPage();
      initNewInstance(fragment,sectionNumber, R.layout.fragment_spk_settings_mobile,R.layout.fragment_spk_settings_tablet);
      return fragment;
   }

   @Override
   public void onResume()
   {
      super.onResume();

      CtUtilityLogger.d(TAG, "onResume()");

      if ( mLayoutCreated )
      {
         if ( mSpkSettingsFragmentController != null )
         {
            mSpkSettingsFragmentController.setListener(this);
            mSpkSettingsFragmentController.show();
         }
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();

      CtUtilityLogger.d(TAG, "onPause()");

      if ( mLayoutCreated )
      {
         if (mSpkSettingsFragmentController != null)
         {
            // From here, showInfo requests from the controller no longer reach this page until
            // onResume registers it again.
            mSpkSettingsFragmentController.removeListener();
            mSpkSettingsFragmentController.hide();
         }
      }
   }

   @Override
   protected void createLayout(View rootView)
   {
      CtUtilityLogger.i(TAG, "createLayout()");

      AppServices.instance().init(getActivity().getApplicationContext());

      mViewContext = rootView.getContext();
      mSpkSettingsFragmentController = new FragmentSpkSettingsController(rootView, getActivity());

      mLayoutCreated = true;
   }

   @Override
   protected void redrawMainItemLayout()
   {
      CtUtilityLogger.i(TAG, "redrawMainItemLayout()");

      View rootView = getView();
      rootView.setVisibility(View.VISIBLE);
   }

   @Override
   public void showInfo(int settingType)
   {
      DisplayMetrics displaymetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
      if( CtUtilitySystemCheck.isTabletDimension(displaymetrics) )
      {
         DialogFragmentSpkSettingsInfo fragment = DialogFragmentSpkSettingsInfo.newInstance(settingType);
         fragment.show(getFragmentManager(), "DialogFragmentSpkConfigurationSettingsInfo");
      }
      else
      {
         Intent intent = new Intent(mViewContext, SpkConfigurationSettingsInfoActivity.class);
         Bundle bundle = new Bundle();
         // The setting type travels under the "SETTINGNAME" key; it is the same value the tablet
         // path passes to DialogFragmentSpkSettingsInfo.newInstance.
         bundle.putInt("SETTINGNAME", settingType);
         intent.putExtras(bundle);
         mViewContext.startActivity(intent);
      }
   }
}
