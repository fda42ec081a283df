/*
 * Runs the tablet's left-hand menu: a device panel showing the connected device's name and image,
 * a list of feature entries, a retry button for the RFCOMM link, and a master volume slider with a
 * mute toggle. onCreate builds all listeners and the static handlers, createLayout binds the
 * views, onResume registers the listeners with the shared services and onPause removes them and
 * remembers the active device address. Service callbacks are routed through static Handlers
 * holding WeakReferences, so UI changes run on the handler's thread and are dropped once the
 * fragment is gone. Public methods such as setRFCommOpen, updateUI, initDeviceStatus and
 * updateVolumeWidgetUI let other code push connection state in. Selections, retry-button
 * visibility and retry requests go back out through the Listener interface.
 */
package com.fennolor.central.tablet;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.BluetoothDevice;
import com.fennolor.central.BluetoothDeviceManager;
import com.fennolor.central.DeviceImageManager;
import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.MainFeatureItemAdapter;
import com.fennolor.central.R;
import com.fennolor.central.SCDevice;
import com.fennolor.central.device.BatteryMonitor;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.MasterVolumeMute;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityMath;

import java.lang.ref.WeakReference;

public class FragmentLeftMenu extends BaseSizeDetectionFragment
{

    private static final String TAG = "FragmentLeftMenu";

    /**
     * Key under which mSupportedDeviceConnected is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String BUNDLE_SUPPORTED_DEVICE_CONNECTED = "bundleSupportedDeviceConnected";
    private DeviceServices mDeviceServices = null;
    private MainFeatureItemAdapter mMainFeatureItemAdapter = null;
    private BluetoothDeviceManager mDeviceManager;
    private BluetoothDeviceManager.Listener mDeviceManagerListener;

    private View mDevicePanel = null;
    private TextView mDeviceName = null;
    private ImageView mDeviceImage = null;
    private Drawable mDeviceImageDrawable = null;
    /**
     * True once updateUI has switched to the device-specific menu; it lets only the first such
     * switch re-apply and report the selection, and it is reset whenever the default menu is
     * shown.
     */
    private boolean mSupportedDeviceConnected = false;
    private DeviceImageManager.DeviceImageManagerCallback mDeviceImageManagerCallback = null;
    private DeviceImageManager mDeviceImageManager = null;
    private MainFeatureItemAdapter.Listener mMainFeatureItemAdapterListener = null;
    private Listener mListener = null;
    /**
     * Set at the end of binding the views in createLayout; updateUI does nothing until then.
     */
    private boolean mViewCreated = false;

    private BatteryMonitor.Listener mBatteryControlListener = null;

    /**
     * Holds a feature mask, not a list position; 0 is what the device panel selects and the
     * fallback when a mask is not in the list.
     */
    private int mLastSelection = 0;

    private MasterVolumeMute mMasterVolumeMute = null;
    private MasterVolumeMute.Listener mMasterVolumeMuteListener = null;

    private View.OnClickListener mOnClickListener = null;

    private ListView mListMainFeature;
    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    private MainFeatureListAdapter mListMainFeatureAdapter = null;

    /**
     * The three static handlers are replaced in onCreate, so callbacks always reach the most
     * recently created fragment through its weak reference.
     */
    private static StaticMasterMuteInitHandler sStaticMasterMuteInitHandler = null;
    private ViewGroup mVolumeWidget = null;
    private ToggleButton mSpkButton = null;   // handle speaker mute action
    private ThumbSeekBar mSBXSeekbarSpeakerVolume = null; //handle speaker volume action
    /**
     * Last level reported by MasterVolumeMute; it is only stored and logged.
     */
    private int mProgressLevel = 0;
    /**
     * Last slider value the user committed; together with mLockUpdate it keeps device reports from
     * yanking the slider back.
     */
    private int mFinalProgress = 0;
    private boolean mLockUpdate = false; //lock update UI after user change seekbar progress
    private boolean mIsRFCommOpen = false;
    private Button mRetryButton = null;
    private ImageView mDeviceDim = null;
    private static StaticHandler sFragmentHandler = null;
    /**
     * Message codes for sFragmentHandler; the two retry codes are both checked so that only the
     * last of a quick show/hide sequence reaches the listener.
     */
    private static final int MSG_UPDATE_FEATURE_EXPOSED = 1;
    private static final int MSG_NOTIFY_RETRY_SHOWN = 2;
    private static final int MSG_NOTIFY_RETRY_HIDEN = 3;
    private static final int RETRY_UI_MSG_DELAY = 500;
    /**
     * Address saved in onPause, compared in onResume and showDefaultFeatureMenu to detect that a
     * different device is now active.
     */
    private String mLastUsedDeviceAddress = null;
    private static StaticMainFeatureHandler sStaticMainFeatureHandler = null;

    public void setListener(Listener listener)
    {
        // Replacing one non-null listener with another only logs a warning; the new listener still
        // takes effect.
        if (mListener != null && listener != null)
        {
            CtUtilityLogger.w(TAG, "setListener() - changing listener without first setting to null");
        }
        mListener = listener;
    }

    static FragmentLeftMenu newInstance(int section)
    {
        FragmentLeftMenu leftMenuFragment = new FragmentLeftMenu();
        // The handler is static and replaced by each newInstance call and each onCreate, so mute
        // updates go to the most recently created fragment, also one the system recreated.
        // masterMuteUpdate needs it to be set before mute updates arrive.
        sStaticMasterMuteInitHandler = new StaticMasterMuteInitHandler(leftMenuFragment);
        initNewInstance(leftMenuFragment, section, R.layout.fragment_main_items_tablet);
        return leftMenuFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // AppServices must be initialised before deviceServices and deviceManager are read from it
        // below.
        AppServices.instance().init(getActivity().getApplicationContext());
        sFragmentHandler = new StaticHandler(this);
        sStaticMasterMuteInitHandler = new StaticMasterMuteInitHandler(this);
        mDeviceServices = AppServices.instance().deviceServices();

        mMainFeatureItemAdapter = MainFeatureItemAdapter.instance();
        // Paired with uninit in onDestroy.
        mMainFeatureItemAdapter.init();

        mMainFeatureItemAdapterListener = new MainFeatureItemAdapter.Listener()
        {

            @Override
            public void itemMaskUpdate(int mask)
            {
                // Each mask update queues a refresh one second later; StaticHandler skips a
                // message while another of the same code is still queued, so three updates within
                // a second produce a single updateItemView call.
                FragmentLeftMenu.sFragmentHandler.sendEmptyMessageDelayed(MSG_UPDATE_FEATURE_EXPOSED, 1000);
                // battery info feature exposed
                if ((mask & MainFeatureItem.ITEM_MASK_BATTERY) == MainFeatureItem.ITEM_MASK_BATTERY)
                {
                    // When the battery entry is exposed the fragment subscribes to the monitor and
                    // asks for a status right away, so the icon gets filled without waiting for
                    // the next change.
                    mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);
                    mDeviceServices.batteryMonitor().getBatteryStatus();
                }
            }
        };
        mMainFeatureItemAdapter.addListener(mMainFeatureItemAdapterListener);

        mDeviceManager = AppServices.instance().deviceManager();
        mDeviceManagerListener = new BluetoothDeviceManager.Listener()
        {
            @Override
            public void onSelectionChanged()
            {
            }

            @Override
            public void onDeviceListChanged()
            {
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, boolean first)
            {
            }

            @Override
            public void onDeviceNameChanged(BluetoothDevice device)
            {
                BluetoothDevice connectedDevice = mDeviceManager.getConnectedDevice();
                // Only a rename of the currently connected device changes the panel text; renames
                // of other devices are ignored.
                if (connectedDevice != null && connectedDevice.equals(device))
                {
                    String name = connectedDevice.displayName();
                    mDeviceName.setText(name);
                }
            }

            @Override
            public void onEnableChanged()
            {
            }

            @Override
            public void onScanningStatusChanged(boolean status)
            {
            }
        };

        mDeviceImageManager = DeviceImageManager.instance(getActivity().getApplicationContext());
        // Created on the thread running onCreate; image callbacks may arrive elsewhere, so the
        // ImageView is only touched from the posted Runnable.
        final Handler handler = new Handler();
        final Runnable refreshImage = new Runnable()
        {
            @Override
            public void run()
            {
                refreshDeviceImage();
            }
        };
        mDeviceImageManagerCallback = new DeviceImageManager.DeviceImageManagerCallback()
        {
            @Override
            public void onImageLoaded(Drawable drawable, String address)
            {
                // The drawable is stored first so that refreshDeviceImage, run later by the
                // handler, picks it up.
                mDeviceImageDrawable = drawable;
                handler.post(refreshImage);
            }
        };

        mBatteryControlListener = new BatteryMonitor.Listener()
        {
            @Override
            public void updateBatteryInfo(int batteryLevel, boolean batteryIsLowBattery, boolean batteryIsCharging)
            {
                // The values are wrapped in a BatteryInfo and handed to StaticMainFeatureHandler,
                // which calls updateBatteryInfo on the handler's thread.
                Message msg = sStaticMainFeatureHandler.obtainMessage();
                msg.obj = new BatteryInfo(batteryLevel, batteryIsLowBattery, batteryIsCharging);
                sStaticMainFeatureHandler.sendMessage(msg);
            }
        };

        mOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the device panel selects mask 0 instead of a mask read from the list and
                // reports 0 to the listener.
                mLastSelection = 0x00000000;
                mListMainFeatureAdapter.updateSelectedItem(mLastSelection);
                if (mListener != null)
                {
                    mListener.onItemSelected(mLastSelection);
                }
            }
        };

        mOnItemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter turns the tapped position into a feature mask, and that mask, not
                // the position, becomes the stored selection and is what the listener receives.
                int mask = mMainFeatureItemAdapter.getItemMask(position);
                CtUtilityLogger.v(TAG, "Mask of item clicked:" + mask);
                CtUtilityLogger.i(TAG, "Last Selection Position: " + position);
                mLastSelection = mask;
                mListMainFeatureAdapter.updateSelectedItem(mask);
                if (mListener != null)
                {
                    mListener.onItemSelected(mask);
                }
            }

        };

        sStaticMainFeatureHandler = new StaticMainFeatureHandler(this);
        mListMainFeatureAdapter = new MainFeatureListAdapter();

        if (savedInstanceState != null)
        {
            // Restoring this flag after recreation means updateUI will not re-announce the
            // selection if the device menu was already shown.
            mSupportedDeviceConnected = savedInstanceState.getBoolean(BUNDLE_SUPPORTED_DEVICE_CONNECTED);
        }
        mMasterVolumeMute = new MasterVolumeMute(mDeviceServices);
        mMasterVolumeMuteListener = new MasterVolumeMute.Listener()
        {
            @Override
            public void progressBarLevelUpdate(int progressLevel)
            {
                updateVolumeUI(progressLevel);
                CtUtilityLogger.i(TAG, "m " + mProgressLevel + " a " + progressLevel);
            }

            @Override
            public void masterMuteUpdate(boolean isMute)
            {
                // The mute flag travels as msg.what: true becomes 1, false 0, and
                // StaticMasterMuteInitHandler treats any nonzero value as muted.
                int mute = isMute ? 1 : 0;
                sStaticMasterMuteInitHandler.sendEmptyMessage(mute);
            }
        };
    }

    public void updateBatteryInfo(int batteryLevel, boolean batteryIsLowBattery, boolean batteryIsCharging)
    {
        // The raw level is passed with the monitor's minimum and maximum and the bounds 0 and 9 to
        // CtUtilityMath.getValueInRange; its result is the icon level given to the list adapter
        // with the charging flag.
        int level = CtUtilityMath.getValueInRange(batteryLevel, mDeviceServices.batteryMonitor().batteryMinLevel(),
                mDeviceServices.batteryMonitor().batteryMaxLevel(), 0, 9);
        mListMainFeatureAdapter.updateBatteryIcon(level, batteryIsCharging);
    }

    @Override
    protected void createLayout(View view)
    {
        mDevicePanel = view.findViewById(R.id.device_panel);
        mDeviceName = (TextView) mDevicePanel.findViewById(R.id.deviceName);
        mDeviceImage = (ImageView) mDevicePanel.findViewById(R.id.deviceImage);
        // The panel shares mOnClickListener, so a tap on it selects mask 0.
        mDevicePanel.setOnClickListener(mOnClickListener);

        mListMainFeature = (ListView) view.findViewById(R.id.list_main_feature);
        mListMainFeature.setAdapter(mListMainFeatureAdapter);
        mListMainFeature.setCacheColorHint(Color.TRANSPARENT);
        mListMainFeature.setOnItemClickListener(mOnItemClickListener);
        mViewCreated = true;

        initVolumeViews(view);
        // The retry button only forwards the tap to the Listener through retryRFCommConnection;
        // the reconnect itself happens outside this fragment.
        mRetryButton = (Button) view.findViewById(R.id.connect_to_rfcomm);
        mRetryButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                retryRFCommConnection();
            }
        });

        mDeviceDim = (ImageView) view.findViewById(R.id.deviceScreenDim);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        CtUtilityLogger.v(TAG, "onResume() - mMainFeatureItemAdapter:" + mMainFeatureItemAdapter);

        // Each resume starts with the retry button hidden, which also queues a delayed "hidden"
        // notice to the listener.
        hideRetryButton();

        // request all features
        mDeviceServices.retryQueryDeviceFeatures();

        if (mDeviceServices.getActiveDevice() != null)
        {

            CtUtilityLogger.d(TAG, "active device present");

            // Check if device is a different one from the last time we were connected.
            // This can occur in the case where we lose connection then connect to a new
            // device whilst disconnecting.
            if (mLastUsedDeviceAddress != null
                    && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress()))
            {
                // Reset master volume and mute buttons for the new connection.
                resetMasterVolumeMute();
            }

            // The battery listener is added only when the monitor supports battery control,
            // matching the same check in onPause.
            if (mDeviceServices.batteryMonitor().supportBatteryControl())
            {
                mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);
            }
        }
        else
        {
            CtUtilityLogger.d(TAG, "active device absent");
            updateUI();
        }

        // Each listener added here is removed in onPause, keeping registrations balanced across
        // resume/pause cycles.
        mMainFeatureItemAdapter.addListener(mMainFeatureItemAdapterListener);
        mDeviceManager.addListener(mDeviceManagerListener);
        mMasterVolumeMute.addListener(mMasterVolumeMuteListener);
    }

    public void showRetryButton()
    {
        // Turn on the retry button

        CtUtilityLogger.w(TAG, "showRetryButton()");
        // Besides the button, the dim overlay over the device image is shown; the listener is told
        // 500 ms later, and only if no other retry notice is queued by then.
        mRetryButton.setEnabled(true);
        mRetryButton.setVisibility(View.VISIBLE);
        mDeviceDim.setVisibility(View.VISIBLE);
        sFragmentHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_SHOWN, RETRY_UI_MSG_DELAY);
    }

    public void hideRetryButton()
    {
        CtUtilityLogger.d(TAG, "hideRetryButton()");
        // GONE removes the button from layout while the dim overlay only becomes INVISIBLE and
        // keeps its space.
        mRetryButton.setVisibility(View.GONE);
        mDeviceDim.setVisibility(View.INVISIBLE);
        sFragmentHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_HIDEN, RETRY_UI_MSG_DELAY);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        CtUtilityLogger.v(TAG, "onPause()");
        mMainFeatureItemAdapter.removeListener(mMainFeatureItemAdapterListener);
        mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);

        // Storing the address here lets onResume tell whether the device changed while the
        // fragment was paused; null means nothing was active.
        SCDevice activeDevice = mDeviceServices.getActiveDevice();
        if (activeDevice == null)
        {
            mLastUsedDeviceAddress = null;
        }
        else
        {
            mLastUsedDeviceAddress = activeDevice.deviceAddress();
        }

        mDeviceManager.removeListener(mDeviceManagerListener);
        if (mDeviceServices.batteryMonitor().supportBatteryControl())
        {
            mDeviceServices.batteryMonitor().removeListener(mBatteryControlListener);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CtUtilityLogger.v(TAG, "onDestroy()");
        // The mute listener is removed again here as well as in onPause; the adapter set up with
        // init in onCreate is released afterwards.
        mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);
        mMainFeatureItemAdapter.uninit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only this flag survives recreation; the selection and last device address start over.
        outState.putBoolean(BUNDLE_SUPPORTED_DEVICE_CONNECTED, mSupportedDeviceConnected);
    }

    public void updateUI()
    {
        CtUtilityLogger.v(TAG, "updateUI() - view created:" + mViewCreated);
        if (mViewCreated)
        {
            // With a connected device the name is set at once and the image is requested; getImage
            // may return a drawable now and may also deliver one later through
            // mDeviceImageManagerCallback.
            SCDevice connectedDevice = mDeviceServices.getConnectedDevice();
            if (connectedDevice != null)
            {
                String deviceName = connectedDevice.displayName();
                String broadcastName = connectedDevice.deviceBroadcastName();
                DeviceImageManager.ImageType imageType = DeviceImageManager.ImageType.Mobile;
                CtUtilityLogger.v(TAG, "updateDeviceImage()");
                mDeviceImageDrawable = mDeviceImageManager.getImage(broadcastName, imageType, mDeviceImageManagerCallback);
                mDeviceName.setText(deviceName);
                refreshDeviceImage();
            }
            else
            {
                showNoDevicePanel();
            }

            // if no active device or rfcomm is not open then show the default feature menu
            if (mDeviceServices.getActiveDevice() == null || !mIsRFCommOpen)
            {
                showDefaultFeatureMenu();
                // rfcomm channel is closed, then we reset any info
                mSupportedDeviceConnected = false;
            }
            else
            {
                // The device menu path: feature checks are restarted and the list rebuilt from the
                // adapter before the selection is applied.
                mMainFeatureItemAdapter.initFeatureListCheck();
                updateItemView();
                // Only on the switch from default to device menu is the saved selection re-applied
                // and reported; if the list no longer has that mask (position -1) the listener
                // gets 0 instead, e.g. a battery selection when the new device has no battery
                // entry.
                if (!mSupportedDeviceConnected)
                {
                    mListMainFeatureAdapter.updateSelectedItem(mLastSelection);
                    if (mListener != null)
                    {
                        if (mListMainFeatureAdapter.getSelectedItemPosition(mLastSelection) != -1)
                        {
                            mListener.onItemSelected(mLastSelection);
                        }
                        else
                        {
                            mListener.onItemSelected(0);
                        }
                    }
                }
                mSupportedDeviceConnected = true;
            }
        }
    }

    public void showNoDevicePanel()
    {
        CtUtilityLogger.v(TAG, "showNoDevicePanel()");
        // Fallback image and label used when no device is connected.
        mDeviceImageDrawable = getResources().getDrawable(R.drawable.device_image_phone);
        mDeviceName.setText(getResources().getString(R.string.mobile_device));
        refreshDeviceImage();
    }

    public void showDefaultFeatureMenu()
    {
        CtUtilityLogger.v(TAG, "showDefaultFeatureMenu()");

        // reset the feature list to the defaults
        mMainFeatureItemAdapter.resetFeatureList();
        // The list is rebuilt from the reset adapter before the selection check, so
        // getSelectedItemPosition below searches the default entries.
        updateItemView();

        // check if previous device menu is within last used device menu
        if (mLastUsedDeviceAddress != null)
        {
            SCDevice activeDevice = mDeviceServices.getActiveDevice();
            if ((activeDevice == null || !activeDevice.deviceAddress().equals(mLastUsedDeviceAddress)))
            {
                // last menu item does not belong to the last used device's (previous)
                // menu
                if ((mLastSelection & (MainFeatureItem.ITEM_MASK_BLUETOOTH | MainFeatureItem.ITEM_MASK_SETTING)) == 0)
                {
                    mLastSelection = 0;
                }
            }
        }

        mListMainFeatureAdapter.updateSelectedItem(mLastSelection);
        if (mListener != null)
        {
            // A selection not present in the default list is reported to the listener as 0, though
            // the adapter was still given mLastSelection.
            if (mListMainFeatureAdapter.getSelectedItemPosition(mLastSelection) != -1)
            {
                mListener.onItemSelected(mLastSelection);
            }
            else
            {
                mListener.onItemSelected(0);
            }
        }

        mSupportedDeviceConnected = false;

        // reset master volume
        resetMasterVolumeMute();
        // With the RFCOMM flag cleared or master volume unavailable this hides the volume widget.
        updateVolumeWidgetUI();
    }

    void refreshDeviceImage()
    {
        // A null drawable leaves the current image in place until onImageLoaded supplies one.
        if (mDeviceImageDrawable != null)
        {
            mDeviceImage.setImageDrawable(mDeviceImageDrawable);
        }
    }

    @Override
    protected void redrawMainItemLayout()
    {
        CtUtilityLogger.v(TAG, "redrawMainItemLayout()");

        // Picks the shorter side of the fragment, e.g. 800 wide by 600 high gives 600; the value
        // is only logged.
        int shorterSizeLen = (mFragmentWidth > mFragmentHeight) ? mFragmentHeight : mFragmentWidth;
        CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);
    }

    /**
     * Synchronized on the fragment because it is reached from updateUI, showDefaultFeatureMenu and
     * the StaticHandler message path.
     */
    synchronized private void updateItemView()
    {
        CtUtilityLogger.i(TAG, "updateItemView() - " + String.format("%08x", mMainFeatureItemAdapter.getAllItemMask()));

        // The list is invalidated only when updateFeatureList reports that it changed, avoiding
        // redraws for identical masks.
        if (mListMainFeatureAdapter.updateFeatureList(mMainFeatureItemAdapter))
        {
            CtUtilityLogger.i(TAG, "updateItemView() - invalidate list");
            mListMainFeature.invalidate();
        }
    }

    /**
     * Implemented by the host: onItemSelected receives a feature mask or 0, onShowRetryButton the
     * delayed retry visibility, and onRetryRFCommConnection the retry-button tap.
     */
    interface Listener
    {
        public void onItemSelected(int id);

        public void onShowRetryButton(boolean visible);

        public void onRetryRFCommConnection();
    }

    // sound volume
    private void initVolumeViews(View v)
    {
        mVolumeWidget = (ViewGroup) v.findViewById(R.id.volume_widget);
        mSpkButton = (ToggleButton) v.findViewById(R.id.buttonSpk_mp);
        mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
        mSBXSeekbarSpeakerVolume = (ThumbSeekBar) v.findViewById(R.id.seekBarSpkVolume_mp);
        mSBXSeekbarSpeakerVolume.setVolumeThumb(true);
        // The widget starts hidden; updateVolumeWidgetUI shows it once master volume is available
        // and RFCOMM is open.
        mVolumeWidget.setVisibility(View.GONE);
        reinitVolumeViews();
    }

    public void getRetryButtonPosition(int[] positions)
    {
        // Fills positions with the button's on-screen x and y, so the array needs at least two
        // elements.
        mRetryButton.getLocationOnScreen(positions);
    }

    private void reinitVolumeViews()
    {
        // Set again on every call from updateVolumeWidgetUI; setOnClickListener replaces the
        // previous listener, so they do not stack.
        mSpkButton.setOnClickListener(new View.OnClickListener()
            {

            @Override
            public void onClick(View v)
            {

                switch (v.getId())
                {
                case R.id.buttonSpk_mp:

                    // Mute is toggled only when the device has master mute and isEvo is false; the
                    // selected state is flipped first and the new value sent to MasterVolumeMute.
                    if (mMasterVolumeMute.hasMasterMute() && !mMasterVolumeMute.isEvo())
                    {
                        boolean isMute = mSpkButton.isSelected();
                        mSpkButton.setSelected(!isMute);
                        mMasterVolumeMute.setMute(!isMute);
                        setButtonImage();
                    }
                    break;

                default:
                    break;

                }

            }
            });

        mSpkButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false lets the click still be delivered; the drawable is refreshed on
                // every touch event.
                setButtonImage();
                return false;

            }

        });

        mSBXSeekbarSpeakerVolume.setOnThumbSeekBarChangeListener(mSpkVolThumbSeekBarChangeListener);

    }

    private void updateVolumeUI(int progressLevel)
    {

        // Device reports are ignored while the user's value stands: e.g. after the user commits
        // 12, a report of 12 keeps the lock and shows 12, while a report of 10 differs, unlocks
        // and moves the slider to 10.
        mProgressLevel = progressLevel;
        if (mFinalProgress != progressLevel)
        {
            mLockUpdate = false;
        }

        if (!mLockUpdate)
        {
            mSBXSeekbarSpeakerVolume.setProgress(progressLevel);
        }
        else
        {
            mSBXSeekbarSpeakerVolume.setProgress(mFinalProgress);
        }
    }

    final OnThumbSeekBarChangeListener mSpkVolThumbSeekBarChangeListener = new OnThumbSeekBarChangeListener()
    {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            super.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            ThumbSeekBar sb = (ThumbSeekBar) seekBar;

            CtUtilityLogger.d(TAG, "onProgressChanged progress:" + progress + " fromUser:" + fromUser + " process:"
                    + process);
            // A user drag while process is set sends each new value to MasterVolumeMute;
            // sb.currentProgress tracks the last accepted value.
            if (fromUser && process)
            {
                if (mMasterVolumeMute.hasMasterVolume() && seekBar.getProgress() != mFinalProgress)
                {
                    mFinalProgress = seekBar.getProgress();
                    mLockUpdate = true;
                    mMasterVolumeMute.setVolumeProgress(seekBar.getProgress());
                    sb.currentProgress = seekBar.getProgress();
                }
                else if (mMasterVolumeMute.hasMasterVolume() && seekBar.getProgress() == mFinalProgress)
                {
                    // same spot as the current master volume: only keep the stored progress in sync
                    sb.currentProgress = seekBar.getProgress();
                }
            }
            else if (fromUser && !process)
            {
                // A user drag while process is false is undone by restoring the last accepted
                // value.
                seekBar.setProgress(sb.currentProgress);
            }
            else
            {
                // Changes not made by the user, such as updateVolumeUI calls, are recorded so a
                // later undo returns to them.
                sb.currentProgress = seekBar.getProgress();
            }

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // On release the lock is set and mFinalProgress takes the value setVolumeProgress
            // returns, which updateVolumeUI then compares against device reports.
            mLockUpdate = true;
            mFinalProgress = mMasterVolumeMute.setVolumeProgress(seekBar.getProgress());
            seekBar.refreshDrawableState();
        }
    };

    private void updateMasterMuteState(boolean isMute)
    {
        CtUtilityLogger.v(TAG, "updateMasterMuteState() - " + isMute + " mSpkButton is visible= "
                + (mSpkButton.getVisibility() == View.VISIBLE));
        // Selected stands for muted; setButtonImage then picks the matching drawable.
        mSpkButton.setSelected(isMute);
        setButtonImage();
    }

    private void setButtonImage()
    {

        // Without master mute the normal drawable is always shown; with it, the selected state
        // alone picks mute or normal in both the pressed and unpressed branches.
        if (mMasterVolumeMute.hasMasterMute())
        {
            if (mSpkButton.isPressed())
            {
                if (mSpkButton.isSelected())
                {
                    mSpkButton.setButtonDrawable(R.drawable.t_vol_mute);
                }
                else
                {
                    mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
                }
            }
            else
            {
                if (mSpkButton.isSelected())
                {
                    mSpkButton.setButtonDrawable(R.drawable.t_vol_mute);
                }
                else
                {
                    mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
                }
            }
        }
        else
        {
            mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
        }

    }

    static class StaticMasterMuteInitHandler extends Handler
    {
        private WeakReference<FragmentLeftMenu> mTarget = null;

        StaticMasterMuteInitHandler(FragmentLeftMenu fragment)
        {
            mTarget = new WeakReference<FragmentLeftMenu>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // If the fragment has been collected the mute update is dropped.
            FragmentLeftMenu fragment = mTarget.get();
            if (fragment != null)
            {
                int isMute = msg.what;

                fragment.updateMasterMuteState((isMute != 0));
            }
        }
    }

    private void updateMasterSpeakerSupported()
    {
        // The slider is set to the current master volume before being shown; without master volume
        // it becomes INVISIBLE and keeps its space.
        if (mMasterVolumeMute.hasMasterVolume())
        {
            mSBXSeekbarSpeakerVolume.setProgress(mMasterVolumeMute.getVolumeProgress());
            mSBXSeekbarSpeakerVolume.setVisibility(View.VISIBLE);
        }
        else
        {
            mSBXSeekbarSpeakerVolume.setVisibility(View.INVISIBLE);
        }
    }

    private void updateMasterMuteSupported()
    {
        // The mute button stays when either master mute is supported or isEvo is true; it is
        // hidden only when both are false.
        if (!mMasterVolumeMute.hasMasterMute() && !mMasterVolumeMute.isEvo())
        {
            CtUtilityLogger.d(TAG, "Hiding mute button");
            mSpkButton.setVisibility(View.GONE);
        }
        else
        {
            updateMasterMuteState(mMasterVolumeMute.getMute());
            mSpkButton.setVisibility(View.VISIBLE);
        }
    }

    public void initDeviceStatus()
    {
        CtUtilityLogger.v(TAG, "initDeviceStatus()");
        // MasterVolumeMute is initialised once, and only while a device is active; later calls
        // just refresh the controls' visibility.
        if (!mMasterVolumeMute.isInited())
        {
            if (mDeviceServices.getActiveDevice() != null)
            {
                mMasterVolumeMute.init();
            }
        }

        updateMasterSpeakerSupported();
        updateMasterMuteSupported();
        mDeviceServices.profileSettings().getActiveSpkProfile();
    }

    public void updateVolumeWidgetUI()
    {
        CtUtilityLogger.v(TAG, "updateVolumeWidgetUI() - hasMasterVolume:" + mMasterVolumeMute.hasMasterVolume()
                + " mIsRFCommOpen:" + mIsRFCommOpen);

        // Both master volume support and an open RFCOMM link are needed to show the widget.
        if (mMasterVolumeMute.hasMasterVolume() && mIsRFCommOpen)
        {
            // The controls are disabled while the range and listeners are reapplied and re-enabled
            // afterwards.
            mSBXSeekbarSpeakerVolume.setEnabled(false);
            mSpkButton.setEnabled(false);

            mSBXSeekbarSpeakerVolume.setMax(mMasterVolumeMute.getSeekBarRange());
            reinitVolumeViews();
            setButtonImage();

            mSBXSeekbarSpeakerVolume.setEnabled(true);
            mSpkButton.setEnabled(true);

            // show the widget
            mVolumeWidget.setVisibility(View.VISIBLE);

            // Refreshed after the widget is visible, so the returned level and mute state update
            // controls that can be seen.
            mMasterVolumeMute.refresh();
        }
        else
        {
            mVolumeWidget.setVisibility(View.GONE);
        }
    }

    private void resetMasterVolumeMute()
    {
        mMasterVolumeMute.reset();
    }

    public void setRFCommOpen(boolean status)
    {
        // Read by updateUI and updateVolumeWidgetUI, so callers should set it before calling
        // either.
        mIsRFCommOpen = status;
    }

    public void selectFeature(int mask)
    {
        // Searches the adapter for the first entry with exactly this mask; if none matches nothing
        // happens.
        for (int index = 0; index < mMainFeatureItemAdapter.getNumItems(); index++)
        {
            if (mask == mMainFeatureItemAdapter.getItemMask(index))
            {
                // performItemClick goes through mOnItemClickListener, so selection, highlight and
                // listener update exactly as for a user tap.
                mListMainFeature.performItemClick(mListMainFeature, index, index);
                break;
            }
        }
    }

    static class StaticHandler extends Handler
    {
        WeakReference<FragmentLeftMenu> mTarget = null;

        StaticHandler(FragmentLeftMenu fragment)
        {
            mTarget = new WeakReference<FragmentLeftMenu>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FragmentLeftMenu fragment = mTarget.get();
            // Messages are dropped when the fragment is gone or not visible.
            if ((fragment == null) || !fragment.isVisible())
            {
                return;
            }

            switch (msg.what)
            {
            case MSG_UPDATE_FEATURE_EXPOSED:
                // Only the last of several queued feature updates runs, as later ones are still
                // pending when the earlier ones fire.
                if (!hasMessages(MSG_UPDATE_FEATURE_EXPOSED))
                {
                    fragment.updateItemView();
                }
                break;

            case MSG_NOTIFY_RETRY_SHOWN:
                // A show followed by a hide within 500 ms leaves the show message seeing the
                // pending hide, so the listener only hears the final state.
                if (!hasMessages(MSG_NOTIFY_RETRY_SHOWN) && !hasMessages(MSG_NOTIFY_RETRY_HIDEN))
                {
                    if (fragment.mListener != null)
                    {
                        fragment.mListener.onShowRetryButton(true);
                    }
                }
                break;

            case MSG_NOTIFY_RETRY_HIDEN:
                if (!hasMessages(MSG_NOTIFY_RETRY_SHOWN) && !hasMessages(MSG_NOTIFY_RETRY_HIDEN))
                {
                    if (fragment.mListener != null)
                    {
                        fragment.mListener.onShowRetryButton(false);
                    }
                }

                break;

            default:
                break;
            }

        }
    }

    static class StaticMainFeatureHandler extends Handler
    {

        private WeakReference<FragmentLeftMenu> mTarget = null;

        StaticMainFeatureHandler(FragmentLeftMenu fragment)
        {

            mTarget = new WeakReference<FragmentLeftMenu>(fragment);

        }

        @Override
        public void handleMessage(Message msg)
        {
            FragmentLeftMenu fragment = mTarget.get();

            if (fragment != null)
            {
                // Integer payloads are ignored; only BatteryInfo payloads update the battery icon.
                if (msg.obj instanceof Integer)
                {
                    return;
                }
                else if (msg.obj instanceof BatteryInfo)
                {
                    BatteryInfo info = (BatteryInfo) msg.obj;
                    fragment.updateBatteryInfo(info.getBatteryLevel(), info.isBatteryIsLowBattery(),
                            info.isBatteryIsCharging());
                }
            }

        }
    }

    private void retryRFCommConnection()
    {
        // retry RF comm connection
        if (mListener != null)
        {
            mListener.onRetryRFCommConnection();
        }
    }

    /**
     * Carries one battery report through a Message's obj field from the monitor callback to
     * StaticMainFeatureHandler.
     */
    public class BatteryInfo
    {

        public BatteryInfo(int batteryLevel, boolean batteryIsLowBattery, boolean batteryIsCharging)
        {
            m_batteryLevel = batteryLevel;
            m_batteryIsLowBattery = batteryIsLowBattery;
            m_batteryIsCharging = batteryIsCharging;
        }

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

        int     m_batteryLevel;
        boolean m_batteryIsLowBattery;
        boolean m_batteryIsCharging;
    }
}
