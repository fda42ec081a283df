/*
 * Shows one mic profile, picked by an index from the fragment arguments (0 when there are none),
 * with its icon, its description and a button that makes it the active profile. The button is
 * enabled only while this page's index differs from the active profile index. That index is read
 * from cached settings when the view is built and later updated through the updateMicProfile
 * callback. Callbacks are wrapped in a message and applied through CallbackHandler on the thread
 * that created it. Choosing the profile loads both the mic profile and the EQ preset at the same
 * index. The mic listener is added in onCreate and onResume and removed in onPause.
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
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentMicProfileInfoPage extends Fragment implements ProfileSettings.MicListener{
	
	private static final String TAG = "FragmentMicProfileInfoPage";
	/**
	 * Value of msg.what for active-profile updates, matched in CallbackHandler.
	 */
	private final static int MIC_PROFILE_CALLBACK 	= 1;
	
	private TextView mTextView;
	private ImageView mImageView;
	private Button mSetProfile;
	private DeviceServices mDeviceServices = AppServices.instance().deviceServices();
	/**
	 * Index of the profile this page describes; fixed once onCreate reads it.
	 */
	private int mProfileInfoIndex = 0;
	/**
	 * Last known active profile index, compared against mProfileInfoIndex to enable or disable the
	 * button.
	 */
	private int mCurrentProfileIndex;
	
	/**
	 * The framework recreates fragments through a public no-argument constructor, so the index
	 * travels in the arguments Bundle instead.
	 */
	public FragmentMicProfileInfoPage() {
	}
	
	public static FragmentMicProfileInfoPage newInstance(int profileInfoIndex) {
		FragmentMicProfileInfoPage fragment = new FragmentMicProfileInfoPage();
	    CtUtilityLogger.i(TAG, "fragmentMicProfileInfoPage");
	    
	    Bundle args = new Bundle();
	    // This key must match the one read back in onCreate.
	    args.putInt("profileInfoIndex", profileInfoIndex);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		CtUtilityLogger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceServices.profileSettings().addMicListener(this);
        
        // Without arguments the page falls back to profile 0.
        mProfileInfoIndex = getArguments() != null ? getArguments().getInt("profileInfoIndex") : 0;
        // Built on onCreate's thread, so handleMessage and the UI update it makes run on that
        // thread.
        mCallbackHandler = new CallbackHandler(this);

	}
	 
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CtUtilityLogger.d(TAG, "onCreateView");
	    View rootView = inflater.inflate(
	        R.layout.fragment_profile_info_mobile, container, false);
	    mImageView = (ImageView) rootView
	        .findViewById(R.id.profile_image);
	    mTextView = (TextView) rootView.findViewById(R.id.profile_info_text);
	    
	    mSetProfile = (Button) rootView.findViewById(R.id.set_current_profile);
	    mSetProfile.setVisibility(View.VISIBLE);
	    mSetProfile.setOnClickListener(profileSelectionListener);
	    
	    // Reads the cached active profile rather than querying again, so the button state reflects
	    // what was last cached.
	    mCurrentProfileIndex = mDeviceServices.profileSettings().getCachedActiveMicProfile();

	    setProfileInfoImage();
	    setProfileInfoText();
	    
	    // For example, with active profile 2, page 2 gets a disabled button and page 3 an enabled
	    // one.
	    mSetProfile.setEnabled(mCurrentProfileIndex != mProfileInfoIndex);
	    
	    return rootView;
	}
	
    private void setProfileInfoText() {
    	CtUtilityLogger.d(TAG, "setProfileInfoText");
    	mTextView.setText(mDeviceServices.profileSettings().getMicProfileResource(mProfileInfoIndex, ProfileSettings.ProfileResource.DESCRIPTION));
    }

    private void setProfileInfoImage() {
        CtUtilityLogger.d(TAG, "setProfileInfoImage");
        // Subtype 0 selects the default icon; any other subtype selects the info icon.
        if (mDeviceServices.profileSettings().getMicProfileInfo(mProfileInfoIndex).getSubType() == 0) {
        	mImageView.setImageResource(mDeviceServices.profileSettings().getMicProfileResource(mProfileInfoIndex,ProfileSettings.ProfileResource.ICON_DEFAULT));
        } else {
        	mImageView.setImageResource(mDeviceServices.profileSettings().getMicProfileResource(mProfileInfoIndex,ProfileSettings.ProfileResource.ICON_INFO));
        }
    }
    
    @Override
    public void onResume() {
      super.onResume();
      mDeviceServices.profileSettings().addMicListener(this);
    }

    @Override
    public void onPause() {
      super.onPause();
      // Removing the listener here stops updates while paused; onResume adds it again.
      mDeviceServices.profileSettings().removeMicListener(this);
    }
    
    final View.OnClickListener profileSelectionListener = new View.OnClickListener() {

	  @Override
	  public void onClick(View item) {
	    // This listener is only attached to the set-profile button, but the id check keeps other
	    // views from triggering it.
	    if(item.getId() == R.id.set_current_profile) {
			setProfile(mProfileInfoIndex);
		}
	  }
    };
    
    /**********SET/GET Profile Settings*************/
    protected void setProfile(int profileIndex) {
    	CtUtilityLogger.d(TAG, "setProfile()");
    	// The same index selects both the mic profile and the EQ preset; the button state changes
    	// only when updateMicProfile reports back.
    	mDeviceServices.profileSettings().loadMicProfile(profileIndex);
    	mDeviceServices.eqSettings().loadPresetIndex(profileIndex);
    }
    
    @Override
    public void micProfileReady() {

    }
   
    @Override
    public void updateMicProfile(int profileIndex) {
    	CtUtilityLogger.d(TAG, "updateMicProfile()");
	    // profileIndex is boxed into an Integer as msg.obj and unboxed again in handleMessage.
	    Message msg = Message.obtain(mCallbackHandler, MIC_PROFILE_CALLBACK, profileIndex);
	    mCallbackHandler.sendMessage(msg);
    }
    
    private CallbackHandler mCallbackHandler = null;
    
    /**
     * Holds the page through a weak reference and drops messages once it is gone.
     */
    class CallbackHandler extends Handler {
    	private WeakReference<FragmentMicProfileInfoPage> mTarget = null;
	    CallbackHandler(FragmentMicProfileInfoPage target) {
	    	mTarget = new WeakReference<FragmentMicProfileInfoPage>(target);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	FragmentMicProfileInfoPage target = mTarget.get();
	        if (target == null)
	            return;   
		    switch (msg.what) {
		    	case MIC_PROFILE_CALLBACK:
		    		CtUtilityLogger.i(TAG, "handleMessage, MIC_PROFILE_CALLBACK");
		    		// The cast assumes obj is the Integer put there by updateMicProfile.
		    		target.updateMicProfileUI((Integer)msg.obj);
		    		break;
		        default:
		        	break;
		    }
	    }
    }
    
    private void updateMicProfileUI(int profileIndex) {
    	CtUtilityLogger.d(TAG, "updateMicProfileUI()");
    	// For example, a report of 3 on page 3 disables the button, and a later report of 1
    	// enables it again.
    	mCurrentProfileIndex = profileIndex;
    	mSetProfile.setEnabled(mCurrentProfileIndex != mProfileInfoIndex);
    }
     
    @Override
    public void micProfileCategoryCountChange() {

    }
}
