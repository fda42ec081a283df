/*
 * Shows the speaker-calibration screen inside a size-detecting base fragment that picks a mobile
 * or a tablet layout. All screen behaviour lives in a FragmentSpkCalibrationController built over
 * the root view in createLayout. The fragment shows that controller on resume and hides it on
 * pause, and only once createLayout has run.
 */
package com.fennolor.central;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentSpkCalibrationPage extends BaseSizeDetectionFragment
{
   private static final String TAG = "FragmentSpkCalibrationPage";

   // Controller
   private FragmentSpkCalibrationController mSpkCalibrationFragmentController = null;
   /**
    * Set by createLayout; until then onResume and onPause leave the controller alone.
    */
   private boolean mLayoutCreated = false;

   public FragmentSpkCalibrationPage()
   {
   }

   public static FragmentSpkCalibrationPage newInstance(int sectionNumber)
   {
      FragmentSpkCalibrationPage fragment = new FragmentSpkCalibrationPage();
      initNewInstance(fragment,sectionNumber, R.layout.fragment_spk_calibration_mobile,R.layout.fragment_spk_calibration_tablet);
      return fragment;
   }

   @Override
   protected void createLayout(View rootView)
   {
      // Each createLayout call builds a new controller that replaces any earlier one held by this
      // field.
      mSpkCalibrationFragmentController = new FragmentSpkCalibrationController(rootView, getActivity());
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
   public void onResume()
   {
      super.onResume();

      CtUtilityLogger.d(TAG, "onResume()");

      if ( mLayoutCreated )
      {
         if ( mSpkCalibrationFragmentController != null )
         {
            mSpkCalibrationFragmentController.show();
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
         if ( mSpkCalibrationFragmentController != null )
         {
            mSpkCalibrationFragmentController.hide();
         }
      }
   }
}
