/*
 * Shows the device battery level, low-battery state and charging state on a fragment page, and
 * lets the user toggle the battery notification. createLayout finds the views and builds a
 * BatteryMonitor listener. onResume registers that listener and asks for a status, and onPause
 * removes it. Each callback wraps its values in a BatteryInfo and posts it to a static Handler,
 * which holds the fragment weakly and calls updateBatteryInfoUI. That method picks one of ten
 * images, writes a percentage text and schedules another status request a minute later.
 */
package com.fennolor.central;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.central.device.BatteryMonitor;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityMath;

import java.lang.ref.WeakReference;

public class FragmentBatteryPage extends BaseSizeDetectionFragment
{
    private final static String TAG = "FragmentBatteryPage";
	
	/* CONSTANT */
	private final static int MIN_BATTERY_IMAGE_LEVEL = 0;
	/**
	 * Image indexes run from 0 to 9, one for each case in the two image switch methods.
	 */
	private final static int MAX_BATTERY_IMAGE_LEVEL = 9;
	
	/**
	 * Replaced on every createLayout; the listener reads this field each time a callback fires,
	 * not when the listener is built.
	 */
	private static StaticBatteryMonitorHandler sStaticBatteryMonitorHandler;
	
    // Layout Parameters
    private boolean  mLayoutCreated      = false;
    
	/* LAYOUT ITEM */
	private ProgressBar	mProgressBar;
	
	private ImageView	mBatteryChargingImage;
	private ImageView	mBatteryLevelImage;
	private TextView	mBatteryLevel;
	
	// Services
	private DeviceServices	  mDeviceServices;
	
	// batteryControlListener
	private BatteryMonitor.Listener	mBatteryControlListener = null;
    
    /**
     * Carries the three callback values as a single Message.obj, so handleMessage can check its
     * type with instanceof and unpack it. As a non-static inner class, each instance also refers
     * to the fragment that created it.
     */
    public class BatteryInfo
    {
    	int m_batteryLevel;
    	boolean m_batteryIsLowBattery;
    	boolean m_batteryIsCharging;
    	
		public int getBatteryLevel()
		{
			return m_batteryLevel;
		}
		public boolean isBatteryIsLowBattery()
		{
			return m_batteryIsLowBattery;
		}
		public boolean isBatteryIsCharging()
		{
			return m_batteryIsCharging;
		}
    	
    	public BatteryInfo( int t_batteryLevel, boolean t_batteryIsLowBattery, boolean t_batteryIsCharging )
    	{
    		m_batteryLevel = t_batteryLevel;
    		m_batteryIsLowBattery = t_batteryIsLowBattery;
    		m_batteryIsCharging = t_batteryIsCharging;
    	}
    }
	
    /**
     * Passes the section number and the battery layout to the base class, which is expected to
     * call createLayout with the inflated root view.
     */
    public static FragmentBatteryPage newInstance( int sectionNumber )
    {
    	FragmentBatteryPage f = new FragmentBatteryPage();
    	BaseSizeDetectionFragment.initNewInstance( f, sectionNumber, R.layout.fragment_battery );
    	return f;
    }
	
	@Override
	protected void createLayout(View rootView)
	{
		CtUtilityLogger.i(TAG, "createLayout()");
		
		FragmentActivity activity = getActivity();
		// Returning here leaves mLayoutCreated false, so onResume and onPause then skip the
		// listener calls that would use the unset mDeviceServices.
		if ( activity == null )
		{
			CtUtilityLogger.w(TAG, "WARNING! BatteryFragment obj invalid" );
			return;
		}
		// The services are set up with the application context before deviceServices() is read on
		// the next line.
		AppServices.instance().init( activity.getApplicationContext() );
		mDeviceServices	  = AppServices.instance().deviceServices();

		CheckBox	batteryNotificationBox;
		
		/* LAYOUT RESOURCE */
		// Battery
		mBatteryLevel			= (TextView)		rootView.findViewById( R.id.textView_BatteryLevel );
		mBatteryLevelImage	  	= (ImageView) 		rootView.findViewById( R.id.imageView_BatteryLevel );
		mBatteryChargingImage 	= (ImageView) 		rootView.findViewById( R.id.imageView_BatteryCharging );
		mProgressBar		  	= (ProgressBar)		rootView.findViewById( R.id.progressBar );
		
		batteryNotificationBox	= (CheckBox)		rootView.findViewById( R.id.checkBox_BatteryNotificationBar );
		
		sStaticBatteryMonitorHandler = new StaticBatteryMonitorHandler( this );
        
        // Battery notification checkbox
        
        batteryNotificationBox.setChecked( mDeviceServices.batteryMonitor().getNotificationState() );

        batteryNotificationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				
				mDeviceServices.batteryMonitor().setNotificationState( isChecked );
				
			}
		});
		
		// Only the progress bar is visible until the first battery update arrives;
		// updateBatteryInfoUI hides it and shows the level views.
		mProgressBar.setVisibility( View.VISIBLE );
		mBatteryLevel.setVisibility( View.INVISIBLE );
		mBatteryLevelImage.setVisibility( View.INVISIBLE );
		mBatteryChargingImage.setVisibility( View.INVISIBLE );
		
		/* Listeners */
		mBatteryControlListener = new BatteryMonitor.Listener() {
			
			@Override
			public void updateBatteryInfo( int t_batteryLevel, boolean t_batteryIsLowBattery, boolean t_batteryIsCharging )
			{
				// The callback may arrive on any thread. Posting through the handler moves the
				// view updates onto the handler's looper thread, which is the thread that ran
				// createLayout.
				Message msg = sStaticBatteryMonitorHandler.obtainMessage();
				msg.obj = new BatteryInfo( t_batteryLevel, t_batteryIsLowBattery, t_batteryIsCharging );
				sStaticBatteryMonitorHandler.sendMessage(msg);
				
			}
		};
		
		// This flag gates onResume and onPause, so listener registration only happens once the
		// views and the listener exist.
		mLayoutCreated = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		CtUtilityLogger.i(TAG, "onResume()");
		
		if(mLayoutCreated)
		{
			// Adding the listener here and removing it in onPause keeps the fragment receiving
			// updates only while it is resumed.
			mDeviceServices.batteryMonitor().addListener( mBatteryControlListener );
			
			mDeviceServices.batteryMonitor().getBatteryStatus();	// in case if Listener call back function never fire 
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		CtUtilityLogger.i(TAG, "onPause()");

		if (mLayoutCreated)
		{
			// Removing the listener stops new callbacks, but runnables already posted by
			// updateBatteryInfoUI still run when their delay ends.
			mDeviceServices.batteryMonitor().removeListener( mBatteryControlListener );
		}
	}
	
	@Override
	protected void redrawMainItemLayout()
	{
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		
		// Makes the root view visible whenever the base class asks for the main layout to be
		// redrawn.
		getView().setVisibility( View.VISIBLE );
	}
	
	private void updateBatteryInfoUI( int t_batteryLevel, boolean t_batteryIsLowBattery, boolean t_batteryIsCharging )
	{
		mProgressBar.setVisibility( View.INVISIBLE );
		
		/* LAYOUT */
		int batteryMinLevel = mDeviceServices.batteryMonitor().batteryMinLevel();
		int batteryMaxLevel = mDeviceServices.batteryMonitor().batteryMaxLevel();
		CtUtilityLogger.i(TAG, "batteryIsLow: " + t_batteryIsLowBattery );
		
		// Rescales the raw level from the monitor's min–max range into the image index range 0..9
		// that the switch methods expect.
		int batteryImageLevel = CtUtilityMath.getValueInRange(t_batteryLevel, batteryMinLevel, batteryMaxLevel, MIN_BATTERY_IMAGE_LEVEL, MAX_BATTERY_IMAGE_LEVEL );
		CtUtilityLogger.i(TAG, "batteryImageLevel: " + batteryImageLevel );
		
		// The low variant differs only for indexes 1 to 3, which use red images instead of green.
		// Index 0 and indexes 4 to 9 use the same image in both variants.
		if ( t_batteryIsLowBattery == true )
		{
			updateBatteryLevelImageLow( batteryImageLevel );
		}
		else
		{
			updateBatteryLevelImage( batteryImageLevel );
		}
		
		mBatteryLevelImage.setVisibility( View.VISIBLE );
		// The same raw level is rescaled a second time, to 0..100, and formatted through the
		// battery_level_mask string for the percentage text.
		mBatteryLevel.setText( mBatteryLevel.getResources().getString( R.string.battery_level_mask,
				CtUtilityMath.getValueInRange( t_batteryLevel, batteryMinLevel, batteryMaxLevel, 0, 100 ) ) );
		mBatteryLevel.setVisibility( View.VISIBLE );
		
		CtUtilityLogger.i(TAG, "batteryIsCharging: " + t_batteryIsCharging );
		// INVISIBLE rather than GONE keeps the image's space in the layout, so the other views
		// stay in place when charging stops.
		mBatteryChargingImage.setVisibility( t_batteryIsCharging ? View.VISIBLE : View.INVISIBLE );
		
		// Each update schedules another status request 60000 ms later, so updates keep arriving
		// about once a minute. The Handler binds to the current thread's looper, and the runnable
		// keeps a strong reference to the fragment until it runs.
		new Handler().postDelayed( new Runnable() {			
			
			@Override
			public void run() {
				mDeviceServices.batteryMonitor().getBatteryStatus();
				
			}
		}, 60000 );		// 1 mins
		
	}
	
	/* FUNCTION FOR BATTERY LEVEL IMAGE */
	private void updateBatteryLevelImage( int t_batteryImageLevel )
	{
		// An index outside 0..9 matches no case, which leaves the previously set image unchanged.
		switch ( t_batteryImageLevel )
		{
		case 0:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_01",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 1:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_02_green",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 2:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_03_green",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 3:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_04_green",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 4:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_05",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 5:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_06",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 6:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_07",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 7:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_08",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 8:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_09",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 9:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_10",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		}
	}
	
	/* FUNCTION FOR BATTERY LEVEL IMAGE */
	private void updateBatteryLevelImageLow( int t_batteryImageLevel )
	{
		// Same mapping as updateBatteryLevelImage, except that indexes 1 to 3 use the red images.
		switch ( t_batteryImageLevel )
		{
		case 0:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_01",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 1:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_02_red",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 2:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_03_red",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 3:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_04_red",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 4:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_05",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 5:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_06",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 6:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_07",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 7:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_08",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 8:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_09",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		case 9:
			CtUtilityGraphics.setImageViewImageImmediate( "battery_10",mBatteryLevelImage.getContext(),mBatteryLevelImage, ImageView.ScaleType.FIT_XY );
			break;
			
		}
	}
	
	/* STATIC HANDLER CLASS */
	static class StaticBatteryMonitorHandler extends Handler
	{
		/**
		 * A weak reference, so that messages still in the queue do not keep a destroyed fragment
		 * and its views from being garbage collected.
		 */
		private WeakReference<FragmentBatteryPage> mTarget;
		
		StaticBatteryMonitorHandler( FragmentBatteryPage t_target )
	    {
			mTarget = new WeakReference<FragmentBatteryPage>( t_target );
	    }
		
		@Override
		public void handleMessage(Message msg)
        {	
			FragmentBatteryPage trg = mTarget.get();
			
			// Drops the message if the fragment has already been collected or if msg.obj is not a
			// BatteryInfo.
			if ( trg == null || !(msg.obj instanceof BatteryInfo) )
			{
				return;
			}
			
			BatteryInfo whatObj = (BatteryInfo)msg.obj;
			trg.updateBatteryInfoUI( whatObj.getBatteryLevel(), whatObj.isBatteryIsLowBattery(), whatObj.isBatteryIsCharging() );
		}
	}
}
