/*
 * Maps list positions to the indices of the manager's device list and adds a title row above each
 * section that has devices. The device and paired counts are copied from the manager together and
 * only change in notifyDataSetChanged. That method runs on the main thread, where each manager
 * event posts it, so getCount always matches the last change the list view was told about. Each
 * device row shows the device's name and a state label read from the system when the row is drawn.
 */
package com.fennolor.central;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The device list of the Bluetooth page: a "paired devices" title row over the paired devices,
 * then an "other devices" title row over the devices the scan found. A title is left out when its
 * section is empty. It follows the manager until cleanup. Both screen sizes use the same rows.
 */
public class BluetoothDeviceListAdapter extends BaseAdapter {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_DEVICE = 1;

    private final BluetoothDeviceManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mNumDevices = 0;
    private int mNumPaired = 0;

    /**
     * One shared runnable is posted, so cleanup can remove every pending refresh at once.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    private final BluetoothDeviceManager.Listener mListener = new BluetoothDeviceManager.Listener() {
        @Override
        public void onDeviceNameChanged(BluetoothDevice device) {
            mHandler.post(mRefresh);
        }

        @Override
        public void onDeviceListChanged() {
            mHandler.post(mRefresh);
        }

        // Found devices also reach the list through onDeviceListChanged, which the manager sends
        // before this call, so there is nothing more to do here.
        @Override
        public void onDeviceFound(BluetoothDevice device, boolean first) {
        }

        @Override
        public void onSelectionChanged() {
            mHandler.post(mRefresh);
        }

        @Override
        public void onEnableChanged() {
        }

        @Override
        public void onScanningStatusChanged(boolean scanning) {
        }
    };

    public BluetoothDeviceListAdapter(BluetoothDeviceManager manager, boolean isTablet) {
        mManager = manager;
        mManager.addListener(mListener);
        // The counts are taken at once, so the first getCount is correct before any event arrives.
        takeCounts();
    }

    public void cleanup() {
        mManager.removeListener(mListener);
        // Pending refreshes are dropped so the adapter does not touch its views after cleanup.
        mHandler.removeCallbacks(mRefresh);
    }

    private void takeCounts() {
        // The manager's getters lock the manager itself, and so does its list rebuild. Holding
        // that lock across both reads means both counts come from the same version of the list.
        synchronized (mManager) {
            mNumDevices = mManager.getNumDevices();
            mNumPaired = mManager.getNumPairedDevices();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        takeCounts();
        super.notifyDataSetChanged();
    }

    private int firstOthersPosition() {
        // This is the position of the "other devices" title. It is 0 when no device is paired,
        // because there is then no paired section above it.
        return (mNumPaired > 0) ? mNumPaired + 1 : 0;
    }

    /**
     * @return the manager's index of the device at the list position, or -1 for a title row.
     */
    public int getDeviceIndexFromPosition(int position) {
        // Worked example with 2 paired devices and 5 in all: position 0 is a title, positions 1
        // and 2 give indices 0 and 1, position 3 is the second title, and positions 4 to 6 give
        // indices 2 to 4. With no paired device, position 0 is the title and position n gives
        // index n - 1.
        if (mNumPaired > 0 && position <= mNumPaired)
            return position - 1;
        int others = position - firstOthersPosition();
        return (others > 0) ? mNumPaired + others - 1 : -1;
    }

    @Override
    public int getCount() {
        int numOthers = mNumDevices - mNumPaired;
        // Each section that has devices counts one title row plus its devices. With 2 paired
        // devices out of 5, this gives 3 + 4 = 7.
        return ((mNumPaired > 0) ? mNumPaired + 1 : 0) + ((numOthers > 0) ? numOthers + 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // A title row gives index -1, and the manager returns null for it.
        return mManager.getDevice(getDeviceIndexFromPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (getDeviceIndexFromPosition(position) < 0) ? TYPE_TITLE : TYPE_DEVICE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Title rows cannot be clicked.
        return getDeviceIndexFromPosition(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = getDeviceIndexFromPosition(position);
        if (index < 0) {
            TextView title = (TextView) ((convertView != null) ? convertView : LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.bluetooth_device_list_title, parent, false));
            // A title at position 0 is the paired title only when paired devices exist. Otherwise
            // the row is the title of the other devices.
            title.setText((position == 0 && mNumPaired > 0) ? R.string.bluetooth_paired_devices
                    : R.string.bluetooth_other_devices);
            return title;
        }
        View row = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bluetooth_device_list_item, parent, false);
        BluetoothDevice device = mManager.getDevice(index);
        TextView name = (TextView) row.findViewById(R.id.device_name);
        TextView state = (TextView) row.findViewById(R.id.device_state);
        // The manager's list may have shrunk since the counts were taken. An index it no longer
        // has gives null, and the row is then shown blank until the posted refresh runs.
        if (device == null) {
            name.setText("");
            state.setText("");
            return row;
        }
        name.setText(device.displayName());
        // The state is read from the system while the row is drawn. It is not taken from the
        // cached counts.
        switch (device.state()) {
        case BluetoothDevice.STATE_CONNECTED:
            state.setText(R.string.bluetooth_state_connected);
            break;
        case BluetoothDevice.STATE_CONNECTING:
            state.setText(R.string.bluetooth_state_connecting);
            break;
        case BluetoothDevice.STATE_PAIRING:
            state.setText(R.string.bluetooth_state_pairing);
            break;
        case BluetoothDevice.STATE_UNPAIRED:
            state.setText(R.string.bluetooth_state_not_paired);
            break;
        // Paired devices, and any state number not listed above, show as paired.
        default:
            state.setText(R.string.bluetooth_state_paired);
            break;
        }
        return row;
    }
}
