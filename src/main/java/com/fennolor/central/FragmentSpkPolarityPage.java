/*
 * Shows the speaker-polarity screen in a size-detecting fragment with separate mobile and tablet
 * layouts, and passes the controller's cancel-button requests on to a host that registered through
 * setListener. createLayout initializes app services and builds the controller. onResume attaches
 * the relay and shows the controller, and onPause detaches the relay and hides the controller. The
 * relay is attached on resume only if a host listener exists at that moment, so a listener set
 * after resume takes effect at the next resume.
 */
package com.fennolor.central;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentSpkPolarityPage extends BaseSizeDetectionFragment
{
   private static final String TAG = "FragmentSpkPolarityPage";

   // Controller
   private FragmentSpkPolarityController mSpkPolarityFragmentController = null;
   private boolean mLayoutCreated = false;
   private Listener mListener = null;
   /**
    * Relay that forwards each call to mListener, which it checks at call time, so calls that
    * arrive after removeListener are dropped.
    */
   private FragmentSpkPolarityController.Listener mFragmentSpkPolarityControllerListener = new FragmentSpkPolarityController.Listener()
   {
      @Override
      public void showCancelButton()
      {
         CtUtilityLogger.i(TAG, "showCancelButton()");
         if ( mListener != null )
            mListener.showCancelButton();
      }

      @Override
      public void hideCancelButton()
      {
         CtUtilityLogger.i(TAG, "showCancelButton()");
         if ( mListener != null )
            mListener.hideCancelButton();
      }
   };

   /**
    * Implemented by the host that owns the cancel button; both calls arrive through the controller
    * relay.
    */
   public interface Listener
   {
      void showCancelButton();
      void hideCancelButton();
   }

   public FragmentSpkPolarityPage()
   {
   }

   public void setListener(Listener listener)
   {
      mListener = listener;
   }

   public void removeListener()
   {
      if ( mListener != null )
         mListener = null;
   }

   public static FragmentSpkPolarityPage newInstance(int sectionNumber)
   {
      FragmentSpkPolarityPage fragment = new FragmentSpkPolarityPage();
      initNewInstance(fragment,sectionNumber, R.layout.fragment_spk_polarity_mobile,R.layout.fragment_spk_polarity_tablet);
      return fragment;
   }

   @Override
   public void onResume()
   {
      super.onResume();

      CtUtilityLogger.d(TAG, "onResume()");

      if ( mLayoutCreated )
      {
         if (mSpkPolarityFragmentController != null)
         {
            if (mListener != null)
            {
               mSpkPolarityFragmentController.setListener(mFragmentSpkPolarityControllerListener);
            }

            mSpkPolarityFragmentController.show();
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
         if (mSpkPolarityFragmentController != null)
         {
            // Detaching the relay stops cancel-button calls from reaching the host while the page
            // is paused; onResume attaches it again.
            mSpkPolarityFragmentController.removeListener();
            mSpkPolarityFragmentController.hide();
         }
      }
   }

   @Override
   protected void createLayout(View rootView)
   {
      CtUtilityLogger.i(TAG, "createLayout()");

      AppServices.instance().init(getActivity().getApplicationContext());

      mSpkPolarityFragmentController = new FragmentSpkPolarityController(rootView);

      mLayoutCreated = true;
   }

   @Override
   protected void redrawMainItemLayout()
   {
      CtUtilityLogger.i(TAG, "redrawMainItemLayout()");

      View rootView = getView();
      rootView.setVisibility(View.VISIBLE);
   }
}
