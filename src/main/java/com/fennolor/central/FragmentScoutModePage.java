/*
 * A checkbox turns scout mode on or off on the device, and the device reports its state back
 * through a listener. onResume registers the listener, shows a busy bar for up to 3000 ms and
 * requests the current settings. The reply goes to a static callback handler, which sets the
 * checkbox without re-sending it to the device and hides the bar. A second static handler delivers
 * the bar's timeout. Both handlers hold the page weakly, and onPause unregisters the listener and
 * empties both queues.
 */
package com.fennolor.central;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.ScoutModeSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentScoutModePage extends BaseSizeDetectionFragment {
    private static final String TAG = "FragmentScoutModePage";
    /**
     * msg.what values handled by StaticAppHandler.
     */
    private static final int MSG_SHOW_BUSY_PROGRESS_BAR 	= 0;
    private static final int MSG_HIDE_BUSY_PROGRESS_BAR 	= 1;
    
    private DeviceServices mDeviceServices;
    private boolean mLayoutCreated = false;
    
    private CheckBox mScoutMode_CheckBox;
    private TextView mScoutMode_Desc;
    private ScoutModeSettings.Listener mScoutModeListener = null;
    private CompoundButton.OnCheckedChangeListener mScoutMode_CheckBox_OnCheckedChangeListener = null;
    private ProgressBar mProgressBar;
    
    /**
     * Both handlers are static and shared by all instances; each createLayout call rebinds them to
     * the newest page.
     */
    private static StaticAppHandler sStaticAppHandler;
    private static StaticCallbackHandler sStaticCallbackHandler;
    
	public static FragmentScoutModePage newInstance(int sectionNumber) {
		FragmentScoutModePage fragment = new FragmentScoutModePage();
        BaseSizeDetectionFragment.initNewInstance(fragment, sectionNumber, R.layout.fragment_scoutmode);
        return fragment;
  }
	
	@Override
	protected void createLayout(View rootView) {
	    CtUtilityLogger.i(TAG, "createLayout()");
	    AppServices.instance().init(getActivity().getApplicationContext());
	    mDeviceServices = AppServices.instance().deviceServices();
	    sStaticAppHandler = new StaticAppHandler(this);	
	    sStaticCallbackHandler = new StaticCallbackHandler(this);
	    
	    mScoutMode_CheckBox = (CheckBox) rootView.findViewById(R.id.checkBox_ScoutMode);
	    mScoutMode_Desc = (TextView) rootView.findViewById(R.id.textView_ScoutModeDesc);
	    mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	    // Uppercases the description text once, when the layout is created.
	    mScoutMode_Desc.setText(mScoutMode_Desc.getText().toString().toUpperCase());
	    mProgressBar.setVisibility(View.GONE);
	    
	    mScoutMode_CheckBox_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	
					boolean isChecked) {
				// Set Scout Mode Enable
				mDeviceServices.scoutModeSettings().setScoutModeEnable(isChecked);		
			}
    	};
	    
	    // Kept in a field so updateScoutModeUI can detach it and attach it again.
	    mScoutMode_CheckBox.setOnCheckedChangeListener(mScoutMode_CheckBox_OnCheckedChangeListener);
	    
	    mScoutModeListener = new ScoutModeSettings.Listener() {
			
			@Override
			public void updateScoutModeEnable(boolean bOnOff) {
				// msg.what is left unset because StaticCallbackHandler reads only obj.
				Message msg = sStaticCallbackHandler.obtainMessage();
				// The boolean is boxed to a Boolean and cast back in StaticCallbackHandler.
				msg.obj = bOnOff;
				sStaticCallbackHandler.sendMessage(msg);
			}
		};
	    
        mLayoutCreated = true;
	  }
    
    @Override
    public void onResume() {
      super.onResume();
      CtUtilityLogger.i(TAG, "onResume()");
      if (mLayoutCreated) {
        // The listener is added before the request, so the reply has somewhere to go.
        mDeviceServices.scoutModeSettings().addListener(mScoutModeListener);
        // The bar stays up until the reply hides it or the 3000 ms timeout fires, whichever comes
        // first.
        showBusyProgressBar(3000L);        
      	mDeviceServices.scoutModeSettings().getScoutModeSettings();
      }
    }
    
    @Override
    public void onPause() {
      super.onPause();
      CtUtilityLogger.i(TAG, "onPause()");
      if (mLayoutCreated) {
        mDeviceServices.scoutModeSettings().removeListener(mScoutModeListener);
	    // A null token removes every pending message, including the timeout. The next onResume
	    // shows the bar again and schedules a new one.
	    sStaticAppHandler.removeCallbacksAndMessages(null);
	    sStaticCallbackHandler.removeCallbacksAndMessages(null);
      }
    }
	
	
	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}
	
	 static class StaticAppHandler extends Handler 
	  {
		    WeakReference<FragmentScoutModePage> mTarget = null;
		    StaticAppHandler(FragmentScoutModePage target) {
		    	mTarget = new WeakReference<FragmentScoutModePage>(target);
		      }

		    @Override
	        public void handleMessage(Message msg) {
	            FragmentScoutModePage target = mTarget.get();
	            if (target == null) {
	                return;
	            }
	            switch (msg.what) {
	              case MSG_SHOW_BUSY_PROGRESS_BAR:
	                target.showBusyProgressBar(3000L);
	                break;
	              case MSG_HIDE_BUSY_PROGRESS_BAR:
	                // showBusyProgressBar may have queued a newer timeout; in that case this
	                // message defers to it and the bar stays visible.
	                if (!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
	                  target.hideBusyProgressBar();
	                }
	                break;
	              default:
	                break;
	            }
	      }
	 }
	  
	 static class StaticCallbackHandler extends Handler 
	  {
		    private WeakReference<FragmentScoutModePage> mTarget = null;
		    StaticCallbackHandler(FragmentScoutModePage target) {
		    	mTarget = new WeakReference<FragmentScoutModePage>(target);
		      }
		    
		    public void handleMessage(Message msg) {
	            FragmentScoutModePage target = mTarget.get();
	            if (target == null) {
	                return;
	            }
	            // The cast assumes obj is the Boolean set by the scout mode listener.
	            target.updateScoutModeUI((Boolean)(msg.obj));
	        }
	 }
	  
	    /**
	     * Each call restarts the timeout; a call at 0 ms and another at 2000 ms, both with 3000,
	     * hide the bar at 5000 ms.
	     */
	    private void showBusyProgressBar(final long maxWaitingMs) {
	      // Remove previous MSG_HIDE_BUSY_PROGRESS_BAR to avoid progress bar
	      // hidden unexpectedly
	      sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
	      // Show the progress bar
	      mProgressBar.setVisibility(View.VISIBLE);
	      // Send the message to hide the progress bar
	      sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR,
	          maxWaitingMs);
	    }
	    
	    /**
	     * Cancelling the timeout here stops a stale hide message from firing later.
	     */
	    private void hideBusyProgressBar() {
	      // Remove waiting time out message
	      sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
	      // Hide the progress bar
	      mProgressBar.setVisibility(View.GONE);
	    }
	    
	    private  void updateScoutModeUI(boolean bOnOff) {
	      // Detached while setChecked runs, so reflecting the device's state doesn't send
	      // setScoutModeEnable back to it.
	      mScoutMode_CheckBox.setOnCheckedChangeListener(null);
	      mScoutMode_CheckBox.setChecked(bOnOff);
	      mScoutMode_CheckBox.setOnCheckedChangeListener(mScoutMode_CheckBox_OnCheckedChangeListener);	
	      // A reply ends the busy state right away instead of waiting for the timeout.
	      hideBusyProgressBar();
	    }
	    
}
