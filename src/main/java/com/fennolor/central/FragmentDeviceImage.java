/*
 * Shows the connected device's image on an image button, and tapping the button plays a welcome
 * message on the connected media device. Device-list, selection and enable events from the device
 * manager each post a message to a static handler, which calls updateDeviceImage if the fragment
 * still exists. updateDeviceImage asks the image manager for a Tablet image by broadcast name and
 * passes a callback. When that callback fires, it stores the drawable and posts a runnable that
 * runs the update again. mLock makes each update and the teardown in onDestroy run one at a time,
 * and after onDestroy clears the manager, every later update does nothing.
 */
package com.fennolor.central;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentDeviceImage extends BaseSizeDetectionFragment {
  private static final String TAG = "FragmentDeviceImage";

  private ImageButton mDeviceImage;
  private BluetoothDeviceManager mDeviceManager;
  private DeviceImageManager mDeviceImageManager;
  private DeviceImageManager.DeviceImageManagerCallback mDeviceImageManagerCallback = null;
  private Drawable mDeviceImageDrawable = null;
  private BluetoothDeviceManager.Listener mDeviceManagerListener;
  private DeviceServices mDeviceServices;
  /**
   * Static, so all instances share it, and each createLayout call replaces it with a handler bound
   * to the newest fragment.
   */
  private static StaticUpdateImageHandler sStaticUpdateImageHandler;
  /**
   * Held by updateDeviceImage and onDestroy, so an update never runs while the manager and
   * callback are being cleared.
   */
  private final Object mLock = new Object();

  public static FragmentDeviceImage newInstance(int sectionNumber) {
    FragmentDeviceImage fragment = new FragmentDeviceImage();
    BaseSizeDetectionFragment.initNewInstance(fragment, sectionNumber, R.layout.fragment_device_image);
    return fragment;
  }

  protected void createLayout(View rootView) {
    AppServices.instance().init(getActivity().getApplicationContext());
    mDeviceServices = AppServices.instance().deviceServices();
    mDeviceManager = AppServices.instance().deviceManager();
    // Created before the listener below is registered, because every listener callback
    // dereferences this handler.
    sStaticUpdateImageHandler = new StaticUpdateImageHandler(this);
    
    mDeviceManagerListener = new BluetoothDeviceManager.Listener() {
      public void onDeviceFound(BluetoothDevice device, boolean deviceChanged) {
      }

      public void onDeviceNameChanged(BluetoothDevice device) {
      }

      public void onScanningStatusChanged(boolean started) {
      }     

      public void onDeviceListChanged() {
    	// handleMessage ignores msg.what, so any message sent to this handler triggers a full
    	// image update.
    	sStaticUpdateImageHandler.sendEmptyMessage(1);
      }

      public void onSelectionChanged() {
    	 sStaticUpdateImageHandler.sendEmptyMessage(1);
      }

      public void onEnableChanged() {
    	 sStaticUpdateImageHandler.sendEmptyMessage(1);
      }
    };

    mDeviceImageManager = DeviceImageManager.instance(getActivity()
        .getApplicationContext());

    mDeviceImage = (ImageButton) rootView.findViewById(R.id.image_device);
    mDeviceImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {        
        triggerWelcomeMessage();
      }
    });
    
    // A Handler built with no Looper binds to the thread running createLayout, so the posted
    // update runs there whichever thread delivers onImageLoaded.
    final Handler handler = new Handler();
    final Runnable updateImage= new Runnable() {
        public void run() {
        	updateDeviceImage();
        }
    };
    // Create the runnable and attached DeviceImageManagerCallback
    this.mDeviceImageManagerCallback = new DeviceImageManager.DeviceImageManagerCallback(){
      public void onImageLoaded(Drawable image, String broadcastName) {
        // Stored before posting, but updateDeviceImage then replaces it with whatever getImage
        // returns.
        mDeviceImageDrawable = image;
        handler.post(updateImage);
      }
    };

    mDeviceManager.addListener(mDeviceManagerListener);
  }

  @Override
  public void onDestroy() {
	  super.onDestroy();
	  // Taken after super.onDestroy, so an update already holding the lock finishes before the
	  // manager is nulled; later updates see null and return early.
	  synchronized (mLock) {
          mDeviceManager.removeListener(mDeviceManagerListener);
          mDeviceImage.setOnClickListener(null);
          mDeviceImageManager = null;
          mDeviceImageManagerCallback = null;
	  }
  }
  
  /**
   * Holds the fragment only weakly, so queued messages don't keep it alive; messages that arrive
   * after it is collected are dropped.
   */
  static class StaticUpdateImageHandler extends Handler {

	    private WeakReference<FragmentDeviceImage> mTarget = null;
	 
	    StaticUpdateImageHandler(FragmentDeviceImage target) {
	        mTarget = new WeakReference<FragmentDeviceImage>(target);
	    }
	    
	    public void handleMessage(Message msg) {
	        FragmentDeviceImage target = mTarget.get();
	        if (target != null) {
	            target.updateDeviceImage();
	        }
	    }
	}

  @Override
  protected void redrawMainItemLayout() {
	 CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
	 // The shorter side is computed only for logging; for example, 720x1280 gives 720.
	 int shorterSizeLen = mFragmentWidth > mFragmentHeight ? mFragmentHeight : mFragmentWidth;
	 CtUtilityLogger.i(TAG, "shorterSizeLen:"+shorterSizeLen);
	 
	 updateDeviceImage();
  }

  void updateDeviceImage() {
	  synchronized(mLock) {
		  if (mDeviceImageManager != null) {
		      SCDevice connected = mDeviceServices.getConnectedDevice();
		      if (connected != null) {
		        String broadcastName = connected.deviceBroadcastName();	
				DeviceImageManager.ImageType type = DeviceImageManager.ImageType.Tablet;
			    CtUtilityLogger.i(TAG, "updateDeviceImage()");
			    // A null result leaves the button's image and visibility unchanged, because
			    // refreshDeviceImage only applies non-null drawables.
			    mDeviceImageDrawable = mDeviceImageManager.getImage(broadcastName, type, mDeviceImageManagerCallback);
			    refreshDeviceImage();    
		      } else {
		        // INVISIBLE rather than GONE keeps the button's layout space while no device is
		        // connected.
		        mDeviceImage.setVisibility(View.INVISIBLE);
		      }  
		  }	  
	  }
  }
    
  void refreshDeviceImage() {
      if (mDeviceImageDrawable != null) {
        mDeviceImage.setImageDrawable(mDeviceImageDrawable);
        mDeviceImage.setVisibility(View.VISIBLE);
    }
  }

  void triggerWelcomeMessage() {
    BluetoothDevice connectedMediaDevice = mDeviceManager
        .getConnectedMediaDevice();
    // With no connected media device, a tap does nothing.
    if (connectedMediaDevice != null) {
      connectedMediaDevice.playWelcomeMessage();
    }
  }  
}
