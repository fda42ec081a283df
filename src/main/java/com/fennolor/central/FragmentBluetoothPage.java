/*
 * Runs a Bluetooth device page: it binds the switch, scan control and device list to a
 * BluetoothDeviceManager and keeps those views in step with the manager's enable and scanning
 * state. Tablet and mobile layouts use different scan views, and mIsTablet picks which set exists.
 * Manager callbacks are turned into EVENT messages for a static handler that holds the fragment
 * weakly and calls onEnableChanged or onScanningStatusChanged, which re-read the manager.
 * createLayout has to run before anything else, because mLayoutCreated gates the lifecycle
 * methods. The listener and notifications are active only between onResume and onPause.
 */
package com.fennolor.central;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import org.jraf.android.backport.switchwidget.Switch;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;

import java.lang.ref.WeakReference;

/**
 * Gets its layout ids and size tracking from BaseSizeDetectionFragment, and implements
 * createLayout and redrawMainItemLayout for it.
 */
public class FragmentBluetoothPage extends BaseSizeDetectionFragment {
    private static final String TAG = "FragmentBluetoothPage";
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String PARAM_FORCE_MOBILE_LAYOUT = "forceMobileLayout";
    /**
     * Set only as the last step of createLayout; onResume, onPause and onDestroy skip all manager
     * and adapter work until then, because those fields are still null.
     */
    private boolean mLayoutCreated = false;
    /**
     * True only when the mobile layout is not forced and the display has tablet dimensions; the
     * scan views of the other form factor stay null.
     */
    private boolean mIsTablet = false;
    private boolean mForceLoadMobileLayout = false;

    /**
     * Passes both the mobile and the tablet layout ids to initNewInstance, then adds the
     * force-mobile flag to the arguments.
     */
    public static FragmentBluetoothPage newInstance(int position, boolean forceLoadMobileLayout) {
        FragmentBluetoothPage f = new FragmentBluetoothPage();
        initNewInstance(f, position, R.layout.fragment_bluetooth_control_mobile, R.layout.fragment_bluetooth_control_tablet);

        Bundle bundle = f.getArguments();
        // Reuses any bundle that initNewInstance stored so its entries are kept, and creates one
        // only if none exists.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean(PARAM_FORCE_MOBILE_LAYOUT, forceLoadMobileLayout);
        f.setArguments(bundle);
        return f;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Dialogs
    // /////////////////////////////////////////////////////////////////////////

    private DeviceContextMenu mDeviceContextMenu;
    private DialogFragmentRename mDialogRename = null;
    private DialogFragmentRename.Listener mDialogRenameListener = null;
    private DialogFragmentBluetoothDisconnect mDialogBluetoothDisconnect = null;
    private DialogFragmentBluetoothDisconnect.Listener mDialogBluetoothDisconnectListener = null;

    // /////////////////////////////////////////////////////////////////////////
    // Variables
    // /////////////////////////////////////////////////////////////////////////

    // State
    private BluetoothDeviceManager mDeviceManager;
    private BluetoothDeviceListAdapter mBluetoothDeviceListAdapter;

    private BluetoothDeviceManager.Listener mDeviceManagerListener;

    // Views
    private View mScanButtonBar;
    private TextView mScanLabelMobile;
    private Button mScanButtonTablet;
    private Button mSBXConnectButtonTablet;
    private ProgressBar mScanProgressbar;
    private ListView mBluetoothDeviceListView;
    private Switch mBluetoothEnableSwitch;
    private TextView mDescBluetoothOff;

    // /////////////////////////////////////////////////////////////////////////
    // Handlers
    // /////////////////////////////////////////////////////////////////////////

    static StaticListenerEventHandler mStaticListenerEventHandler;
    private CompoundButton.OnCheckedChangeListener mBluetoothEnableSwitchListener;
    private static final int SERVICES_CONNECTDEVICE = 1;
    /**
     * Runs the delayed connect that the item click schedules after it disconnects another device;
     * msg.obj must be a BluetoothDevice.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SERVICES_CONNECTDEVICE) {
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                device.connect();
            }
        }
    };

    // ///////////////////////////////////////////////////////////////////////
    // APIs
    // ///////////////////////////////////////////////////////////////////////

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        // Logs the shorter side of the fragment, e.g. width 800 and height 480 logs 480.
        CtUtilityLogger.i(TAG, "shorterSizeLen:" + ((mFragmentWidth > mFragmentHeight) ? mFragmentHeight : mFragmentWidth));
    }

    // ///////////////////////////////////////////////////////////////////////
    // Base class override
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CtUtilityLogger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Defaults to false when the fragment has no arguments.
        mForceLoadMobileLayout = (getArguments() != null) ? getArguments().getBoolean(PARAM_FORCE_MOBILE_LAYOUT) : false;
        if (mForceLoadMobileLayout)
            forceLoadLayoutType(true);
    }

    @Override
    public void createLayout(View rootView) {
        CtUtilityLogger.i(TAG, "createLayout()");

        final DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A forced mobile layout overrides the dimension check, so the views looked up below match
        // the layout forced in onCreate.
        mIsTablet = (!mForceLoadMobileLayout) && (CtUtilitySystemCheck.isTabletDimension(metrics));
        if (mIsTablet) {
            // Tablet
            mSBXConnectButtonTablet = (Button) rootView.findViewById(R.id.btn_sbx_connect);
            mScanButtonTablet = (Button) rootView.findViewById(R.id.btn_scan);
        } else {
            // Mobile
            mScanLabelMobile = (TextView) rootView.findViewById(R.id.label_scan);
            mScanButtonBar = rootView.findViewById(R.id.bar_scan);
        }
        mScanProgressbar = (ProgressBar) rootView.findViewById(R.id.progressbar_scan);

        mBluetoothEnableSwitch = (Switch) rootView.findViewById(R.id.switch_bluetooth_state);
        mDescBluetoothOff = (TextView) rootView.findViewById(R.id.desc_bluetooth_off);
        mBluetoothDeviceListView = (ListView) rootView.findViewById(R.id.list_device);

        // Init Central services
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceManager = AppServices.instance().deviceManager();

        // The handler is stored in a static field and replaced on every createLayout, so listener
        // events go to the page created most recently.
        mStaticListenerEventHandler = new StaticListenerEventHandler(this);

        // Only enable and scanning changes are forwarded, and they go through the handler instead
        // of touching views directly, so view updates run on that handler's looper.
        mDeviceManagerListener = new BluetoothDeviceManager.Listener() {
            @Override
            public void onDeviceNameChanged(BluetoothDevice device) {
            }

            @Override
            public void onDeviceListChanged() {
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, boolean first) {
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onEnableChanged() {
                final Message msg = mStaticListenerEventHandler.obtainMessage();
                msg.obj = EVENT.ENABLE_CHANGED;
                mStaticListenerEventHandler.sendMessage(msg);
            }

            @Override
            public void onScanningStatusChanged(boolean scanning) {
                final Message msg = mStaticListenerEventHandler.obtainMessage();
                msg.obj = EVENT.UPDATE_SCAN_BUTTON;
                // The message carries only the EVENT, so the flag is stored on the fragment for
                // the handler to read; onScanningStatusChanged queries the manager either way.
                scanningStatus = scanning;
                mStaticListenerEventHandler.sendMessage(msg);
            }
        };

        mBluetoothDeviceListAdapter = new BluetoothDeviceListAdapter(mDeviceManager, mIsTablet);
        mBluetoothDeviceListView.setAdapter(mBluetoothDeviceListAdapter);
        // A cache colour hint of 0 (transparent) lets the list draw over its background while it
        // scrolls.
        mBluetoothDeviceListView.setCacheColorHint(0);

        // Set listeners
        mBluetoothEnableSwitchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch stays disabled until updateBluetoothEnable sees a settled Enabled or
                // Disabled state, which blocks repeated toggles during a transition.
                mBluetoothEnableSwitch.setEnabled(false);
                setBluetoothState(isChecked);
            }
        };
        mBluetoothEnableSwitch.setOnCheckedChangeListener(mBluetoothEnableSwitchListener);

        if (mIsTablet) {
            mScanButtonTablet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is refreshed at once, so it shows the scanning state if the
                    // manager already reports it; later changes arrive through
                    // onScanningStatusChanged.
                    mDeviceManager.scanDevices();
                    updateScanButton();
                }
            });

            mSBXConnectButtonTablet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuickPairDialog();
                }
            });
        } else {
            mScanButtonBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceManager.scanDevices();
                    updateScanButton();
                }
            });
        }

        mBluetoothDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter position is converted to a manager index before lookup, so the
                // adapter decides how rows map to devices.
                int deviceIndex = mBluetoothDeviceListAdapter.getDeviceIndexFromPosition(position);
                BluetoothDevice device = mDeviceManager.getDevice(deviceIndex);
                // Three outcomes: unpaired devices are paired, a connected device gets a
                // disconnect prompt, and a paired idle device is connected.
                if (!device.isPaired()) {
                    device.pair();
                } else if (device.isConnected()) {
                    showDisconnectPrompt(device);
                } else {
                    final BluetoothDevice connectedDevice = mDeviceManager.getConnectedDevice();
                    // Connect to another device directly:
                    // Disconnect, then connect
                    if (connectedDevice != null) {
                        CtUtilityLogger.v(TAG, "Disconnecting existing device!!");
                        connectedDevice.disconnect();
                        // Connecting to a second device first disconnects the current one, then
                        // schedules the connect 4000 ms later through mHandler instead of
                        // connecting at once.
                        Message msg = Message.obtain(mHandler, SERVICES_CONNECTDEVICE, device);
                        mHandler.sendMessageDelayed(msg, 4000);
                    } else {
                        device.connect();
                    }
                }

            }

        });

        // Context menu creation and item handling go through this helper; see
        // onContextItemSelected.
        mDeviceContextMenu = new DeviceContextMenu(this, mBluetoothDeviceListView);

        mBluetoothDeviceListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                mDeviceContextMenu.createContextMenu(menu, menuInfo);
            }
        });

        mLayoutCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Besides mLayoutCreated, a view must exist, because both update methods touch views.
        if (mLayoutCreated && getView() != null) {
            updateBluetoothEnable();
            updateScanButton();
            // The views are refreshed before the listener is registered, so they show the current
            // state even if no callback ever comes.
            mDeviceManager.addListener(mDeviceManagerListener);
            mDeviceManager.enableNotifications();
        }
    }

    /**
     * Written by the manager listener and read by StaticListenerEventHandler when it forwards a
     * scan update.
     */
    boolean scanningStatus = false;

    /**
     * Refreshes the scan control as well, because its enabled state and visibility depend on the
     * Bluetooth enable state.
     */
    public void onEnableChanged() {
        if (this.getView() != null) {
            updateBluetoothEnable();
            updateScanButton();
        }
    }

    /**
     * The argument is unused; updateScanButton reads isScanning from the manager.
     */
    public void onScanningStatusChanged(boolean scanning) {
        if (getView() != null)
            updateScanButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration done in onResume, so no callbacks arrive while the page is
        // paused.
        if (mLayoutCreated) {
            mDeviceManager.disableNotifications();
            mDeviceManager.removeListener(mDeviceManagerListener);
        }
    }

    @Override
    public void onDestroy() {
        CtUtilityLogger.i(TAG, "onDestroy()");
        super.onDestroy();
        if (mLayoutCreated) {
            // The adapter is cleaned up and released only if createLayout created it.
            mBluetoothDeviceListAdapter.cleanup();
            mBluetoothDeviceListAdapter = null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Quick pair
    // ///////////////////////////////////////////////////////////////////////
    private void showQuickPairDialog() {
        // Reached only from the tablet connect button; the dialog is shown through the activity's
        // fragment manager.
        new DialogFragmentQuickPair().show(getActivity().getSupportFragmentManager(), "DialogFragmentQuickPair");
    }

    // /////////////////////////////////////////////////////////////////////////
    // User Actions
    // /////////////////////////////////////////////////////////////////////////

    void toggleBluetoothEnable() {
        mDeviceManager.toggleBluetoothEnable();
    }

    void setBluetoothState(boolean bEnable) {
        mDeviceManager.setBluetoothState(bEnable);
    }

    void renameDevice(String deviceAddress) {
        showRenameDialog(deviceAddress);
    }

    // ///////////////////////////////////////////////////////////////////////
    // State
    // ///////////////////////////////////////////////////////////////////////

    void updateScanButton() {

        // There are three cases: enabled and scanning, enabled and idle, and not enabled. On
        // mobile, the not-enabled case disables the bar; its visibility is set below.
        if (mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabled) {
            // Worked cases: Enabled and scanning shows the progress bar and a disabled "scanning"
            // label; Enabled and idle hides the bar and enables "start scan"; any other state
            // hides the bar and disables "start scan".
            if (mDeviceManager.isScanning()) {
                // Scanning -> Show progress bar, disable button
                mScanProgressbar.setVisibility(View.VISIBLE);

                if (mIsTablet) {
                    mScanButtonTablet.setEnabled(false);
                    mScanButtonTablet.setText(this.getResources().getString(R.string.label_scanning));
                    mScanButtonTablet.setTextColor(this.getResources().getColor(R.color.bluetooth_page_btn_text_disabled));
                } else {
                    mScanButtonBar.setEnabled(false);
                    mScanLabelMobile.setText(this.getResources().getString(R.string.label_scanning));
                }
            } else {
                // Not scanning -> Hide progress bar, enable button
                mScanProgressbar.setVisibility(View.GONE);

                if (mIsTablet) {
                    mScanButtonTablet.setEnabled(true);
                    mScanButtonTablet.setText(this.getResources().getString(R.string.start_scan));
                    mScanButtonTablet.setTextColor(this.getResources().getColor(R.color.bluetooth_page_btn_text_enabled));
                } else {
                    mScanButtonBar.setEnabled(true);
                    mScanLabelMobile.setText(this.getResources().getString(R.string.start_scan));
                }
            }
        } else {
            // Bluetooth not enabled : Hide progress bar, disable button
            mScanProgressbar.setVisibility(View.GONE);

            if (mIsTablet) {
                mScanButtonTablet.setEnabled(false);
                mScanButtonTablet.setText(this.getResources().getString(R.string.start_scan));
                mScanButtonTablet.setTextColor(this.getResources().getColor(R.color.bluetooth_page_btn_text_disabled));
            } else {
                mScanButtonBar.setEnabled(false);
                mScanLabelMobile.setText(this.getResources().getString(R.string.start_scan));
            }
        }

        // The mobile bar is also hidden unless Bluetooth is Enabled or Enabling; e.g. Enabling
        // leaves it visible but disabled by the branch above.
        if (!mIsTablet) {
            if (mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabled ||
                    mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabling) {
                mScanButtonBar.setVisibility(View.VISIBLE);
            } else {
                mScanButtonBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    void updateBluetoothEnable() {
        // The state is read once, so the switch, text and list all reflect the same value.
        final BluetoothDeviceManager.BluetoothEnableState bluetoothEnableState = mDeviceManager.getBluetoothEnableState();

        // Set Bluetooth switch status
        mBluetoothEnableSwitch.setOnCheckedChangeListener(null);

        // Enabling counts as on: the switch is checked and the list is shown in place of the
        // Bluetooth-off text.
        if (bluetoothEnableState == BluetoothDeviceManager.BluetoothEnableState.Enabled ||
                bluetoothEnableState == BluetoothDeviceManager.BluetoothEnableState.Enabling) {
            mBluetoothEnableSwitch.setChecked(true);
            mDescBluetoothOff.setVisibility(View.INVISIBLE);
            mBluetoothDeviceListView.setVisibility(View.VISIBLE);
        } else {
            mBluetoothEnableSwitch.setChecked(false);
            mBluetoothDeviceListView.setVisibility(View.INVISIBLE);
            mDescBluetoothOff.setVisibility(View.VISIBLE);
        }

        // Reattached only after the programmatic setChecked, so only user toggles reach
        // setBluetoothState.
        mBluetoothEnableSwitch.setOnCheckedChangeListener(mBluetoothEnableSwitchListener);

        // The switch is usable only in the settled Enabled or Disabled states; any other state,
        // such as Enabling, keeps it disabled.
        if (bluetoothEnableState == BluetoothDeviceManager.BluetoothEnableState.Enabled ||
                bluetoothEnableState == BluetoothDeviceManager.BluetoothEnableState.Disabled) {
            mBluetoothEnableSwitch.setEnabled(true);
        } else {
            mBluetoothEnableSwitch.setEnabled(false);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Context Menu
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Process if it's a device context menu
        if (mDeviceContextMenu.processMenuItem(item))
            return true;
        // Else, process by base
        else
            return super.onContextItemSelected(item);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Helpers
    // ///////////////////////////////////////////////////////////////////////

    private void showRenameDialog(final String deviceAddress) {
        // Bound to the device address of this dialog
        mDialogRenameListener = new DialogFragmentRename.Listener() {
            // The device is looked up by address when the name is confirmed, not when the dialog
            // opened.
            @Override
            public void onNameChanged(String newName) {
                if (mDeviceManager != null) {
                    final BluetoothDevice deviceToRename = mDeviceManager.getDeviceByAddress(deviceAddress);
                    // The device may have left the list while the dialog was open.
                    if (deviceToRename != null) {
                        deviceToRename.rename(newName);
                    }
                }
            }

            @Override
            public void onDialogDismissed() {
                // Clears the listener and the field when the dialog closes, so the next
                // showRenameDialog starts fresh.
                mDialogRename.setListener(null);
                mDialogRename = null;
            }
        };

        // The current display name seeds the dialog, so getDeviceByAddress must find the device at
        // this point.
        mDialogRename = DialogFragmentRename.newInstance(mDeviceManager.getDeviceByAddress(deviceAddress).displayName(),
                40, R.string.rename);

        mDialogRename.setListener(mDialogRenameListener);
        mDialogRename.show(getActivity().getSupportFragmentManager(), "DialogFragmentRename");
    }

    private void showDisconnectPrompt(final BluetoothDevice device) {
        // One listener is created lazily and shared by every disconnect dialog; the dialog passes
        // the address back to onOk.
        if (mDialogBluetoothDisconnectListener == null) {
            mDialogBluetoothDisconnectListener = new DialogFragmentBluetoothDisconnect.Listener() {
                @Override
                public void onOk(String deviceAddress) {
                    // The address is resolved again on OK, and nothing happens if the device has
                    // gone from the manager.
                    final BluetoothDevice deviceToDisconnect = mDeviceManager.getDeviceByAddress(deviceAddress);

                    if (deviceToDisconnect != null) {
                        deviceToDisconnect.disconnect();
                    }
                }

                @Override
                public void onDialogDismissed() {
                    mDialogBluetoothDisconnect.setListener(null);
                    mDialogBluetoothDisconnect = null;
                }
            };
        }

        // A new dialog is built for each prompt from the device's current display name and
        // address.
        mDialogBluetoothDisconnect = DialogFragmentBluetoothDisconnect.newInstance(device.displayName(),
                device.deviceAddress());

        mDialogBluetoothDisconnect.setListener(mDialogBluetoothDisconnectListener);
        mDialogBluetoothDisconnect.show(getActivity().getSupportFragmentManager(), "DialogFragmentBluetoothDisconnect");
    }

    /**
     * Message payloads for StaticListenerEventHandler.
     */
    public enum EVENT {
        ENABLE_CHANGED, UPDATE_SCAN_BUTTON,
    }

    /**
     * Static and holding the fragment weakly, so pending messages do not keep a destroyed page
     * alive; once the fragment is collected, messages are dropped.
     */
    static class StaticListenerEventHandler extends Handler {

        WeakReference<FragmentBluetoothPage> mTarget = null;

        StaticListenerEventHandler(FragmentBluetoothPage fragmentBluetoothPage) {
            mTarget = new WeakReference<FragmentBluetoothPage>(fragmentBluetoothPage);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentBluetoothPage self = mTarget.get();

            if (self != null) {
                // Any EVENT other than ENABLE_CHANGED is treated as a scan update, which is
                // UPDATE_SCAN_BUTTON with the values defined now.
                if (msg.obj instanceof EVENT) {
                    if (msg.obj == EVENT.ENABLE_CHANGED) {
                        self.onEnableChanged();
                    } else
                        self.onScanningStatusChanged(self.scanningStatus);

                }
            }
        }
    }
}
