/*
 * Builds the menu when a list row is long-pressed and later routes the chosen item to the page.
 * createContextMenu must run first: it remembers the pressed device's address, which
 * processMenuItem then passes on for a rename.
 */
package com.fennolor.central;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The long-press menu of a device in the Bluetooth page's list: rename a paired device, or turn
 * Bluetooth off.
 */
public class DeviceContextMenu {
    /**
     * Group id that marks this menu's items, so processMenuItem can tell them from other menus'
     * items.
     */
    private static final int MENU_GROUP = 0x0B7;
    private static final int MENU_RENAME = 1;
    private static final int MENU_BLUETOOTH_OFF = 2;

    private final FragmentBluetoothPage mPage;
    private final ListView mListView;
    private String mDeviceAddress = null;

    public DeviceContextMenu(FragmentBluetoothPage page, ListView listView) {
        mPage = page;
        mListView = listView;
    }

    public void createContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // The adapter maps the row position to an index in the device manager's list; no device at
        // that index means no menu.
        int index = ((BluetoothDeviceListAdapter) mListView.getAdapter()).getDeviceIndexFromPosition(position);
        BluetoothDevice device = AppServices.instance().deviceManager().getDevice(index);
        if (device == null)
            return;
        mDeviceAddress = device.deviceAddress();
        menu.setHeaderTitle(device.displayName());
        if (device.isPaired())
            menu.add(MENU_GROUP, MENU_RENAME, 0, R.string.rename);
        menu.add(MENU_GROUP, MENU_BLUETOOTH_OFF, 1, R.string.bluetooth_turn_off);
    }

    /**
     * @return false when the item is not from this menu
     */
    public boolean processMenuItem(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP)
            return false;
        if (item.getItemId() == MENU_RENAME) {
            mPage.renameDevice(mDeviceAddress);
        } else {
            mPage.toggleBluetoothEnable();
        }
        return true;
    }
}
