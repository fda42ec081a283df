/*
 * Drives BluetoothActivity under Robolectric on a phone whose bonded devices are the
 * SpeakerStandIn address and OTHER, and checks the page's switch, scan, connect, disconnect,
 * rename, quick pair and direct launch. The Radio and Bonding shadows registered in @Config play
 * the radio's part. A2DP connects for the speaker's address go to the static sSpeaker, while other
 * devices get a state change broadcast. createBond adds the device to the adapter's bonded set and
 * broadcasts BOND_BONDED. Each test calls open() first, and the row helpers then read list
 * positions, where position 1 is the speaker and 2 is OTHER.
 */
package com.fennolor.central.mobile;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fennolor.central.AppServices;
import com.fennolor.central.R;
import com.fennolor.host.SpeakerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Job J19 on the phone: the Bluetooth page, with the stand-in speaker paired and connected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {BluetoothPageTest.Radio.class, BluetoothPageTest.Bonding.class})
public class BluetoothPageTest {
    // Address of the second bonded device, named "Other Speaker" in setUp; connecting it goes
    // through Radio's broadcast branch rather than sSpeaker.
    private static final String OTHER = "00:11:22:33:44:66";
    // Address that scans report as "Headphones"; it has no loudspeaker class, so quick pair leaves
    // it unbonded, while a plain tap in the scan test pairs it.
    private static final String FOUND = "00:11:22:33:44:77";

    // Static because Robolectric creates the Radio shadow itself, and the shadow can reach the
    // speaker only through this field; setUp replaces it before every test.
    private static SpeakerStandIn sSpeaker;
    private final Application mApp = RuntimeEnvironment.getApplication();
    // The default adapter, taken in setUp; its shadow holds the bonded set that both setUp and
    // Bonding overwrite.
    private BluetoothAdapter mAdapter;
    // The activity under test, set by open(); every row and view helper reads from it, so each
    // test opens first.
    private Activity mPage;

    /** The phone's media (A2DP) connections: the radio connects and disconnects what the app asks for. */
    @Implements(BluetoothA2dp.class)
    public static class Radio extends ShadowBluetoothA2dp {
        /**
         * Only the SpeakerStandIn address goes to sSpeaker, which reports the connection itself;
         * any other device is marked connected here. Both branches return true, so the app never
         * sees a refused connect.
         */
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            if (SpeakerStandIn.ADDRESS.equals(device.getAddress())) {
                sSpeaker.connect();
            } else {
                setMediaState(device, BluetoothProfile.STATE_CONNECTED);
            }
            return true;
        }

        /**
         * Mirrors connect: sSpeaker drops its own link, and any other device is marked
         * disconnected and broadcast.
         */
        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            if (SpeakerStandIn.ADDRESS.equals(device.getAddress())) {
                sSpeaker.disconnect();
            } else {
                setMediaState(device, BluetoothProfile.STATE_DISCONNECTED);
            }
            return true;
        }

        private void setMediaState(BluetoothDevice device, int state) {
            // The state is stored with addDevice before the broadcast goes out, so queries
            // answered by the shadow after the broadcast match its EXTRA_STATE.
            addDevice(device, state);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, state));
        }
    }

    /** Pairing as the radio does it: the device joins the bonded ones, and the change is broadcast. */
    @Implements(BluetoothDevice.class)
    public static class Bonding extends ShadowBluetoothDevice {
        /**
         * The real BluetoothDevice this shadow belongs to, injected by Robolectric; it is the one
         * added to the bonded set and put in the broadcast.
         */
        @RealObject
        private BluetoothDevice mDevice;

        @Implementation
        @Override
        protected boolean createBond() {
            // super.createBond() returns what the test set with setCreatedBond, false otherwise,
            // so a device the test never allowed fails here and nothing is broadcast.
            if (!super.createBond()) {
                return false;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The bonded set is copied before adding, so the set returned by getBondedDevices is
            // not changed in place; adding a device that is already bonded leaves the set as it
            // was.
            Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
            bonded.add(mDevice);
            shadowOf(adapter).setBondedDevices(bonded);
            // The broadcast carries BOND_BONDED, so the page moves the device into its paired
            // rows, where the scan test then finds it at row 3.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh speaker for each test: newProcess(true) hands back the SpeakerStandIn that Radio
        // talks to.
        sSpeaker = newProcess(true);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = device(OTHER, "Other Speaker", false);
        // OTHER is marked bonded on its own shadow as well as listed in the adapter's set, so its
        // getBondState agrees with the list.
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        // A HashSet, so the order of this list is not what places the speaker at row 1 and OTHER
        // at row 2.
        shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>(
                Arrays.asList(mAdapter.getRemoteDevice(SpeakerStandIn.ADDRESS), other)));
    }

    /** Bluetooth is switched off (no list, a hint instead) and on again. */
    @Test
    public void switchTurnsBluetoothOffAndOn() throws Exception {
        open(null);
        mPage.findViewById(R.id.switch_bluetooth_state).performClick();
        // idle() runs the page's handling of the adapter state change before the views are read.
        idle();
        assertFalse(mAdapter.isEnabled());
        assertEquals(View.VISIBLE, mPage.findViewById(R.id.desc_bluetooth_off).getVisibility());
        assertEquals(View.INVISIBLE, mPage.findViewById(R.id.list_device).getVisibility());

        mPage.findViewById(R.id.switch_bluetooth_state).performClick();
        idle();
        assertTrue(mAdapter.isEnabled());
        assertEquals(View.VISIBLE, mPage.findViewById(R.id.list_device).getVisibility());
    }

    /** A scan lists the devices found under the paired ones; a tap pairs one. */
    @Test
    public void scanListsFoundDevicesAndATapPairsOne() throws Exception {
        open(null);
        // The label switches to label_scanning as soon as the scan starts, before any device is
        // found, so it is checked without idling.
        mPage.findViewById(R.id.bar_scan).performClick();
        assertTrue(mAdapter.isDiscovering());
        assertEquals(mApp.getString(R.string.label_scanning), text(mPage.findViewById(R.id.label_scan)));
        found(device(FOUND, "Headphones", false));
        found(device("00:11:22:33:44:88", "Phone", false));
        // The end of the scan is made by hand: discovery is stopped on the adapter and
        // ACTION_DISCOVERY_FINISHED is broadcast, which returns the label to start_scan.
        mAdapter.cancelDiscovery();
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(mApp.getString(R.string.start_scan), text(mPage.findViewById(R.id.label_scan)));
        // Row 3, right after the two paired rows, heads the found devices, and rows 4 and 5 list
        // them in the order they were found.
        assertEquals(mApp.getString(R.string.bluetooth_other_devices), text(row(3)));
        assertEquals("Headphones", rowName(4));
        assertEquals("Phone", rowName(5));

        // Without setCreatedBond(true), the Bonding shadow's createBond returns false and the tap
        // would not pair.
        shadowOf(mAdapter.getRemoteDevice(FOUND)).setCreatedBond(true);
        click(4);
        assertEquals(BluetoothDevice.BOND_BONDED, mAdapter.getRemoteDevice(FOUND).getBondState());
        // Once paired, Headphones moves up to row 3, directly after the speaker and OTHER.
        assertEquals("Headphones", rowName(3));
        assertEquals(mApp.getString(R.string.bluetooth_state_paired), rowState(3));
    }

    /** Tapping another paired device disconnects the speaker and, 4 s later, connects that one. */
    @Test
    public void connectingAnotherDeviceSwitchesTheSpeaker() throws Exception {
        open(null);
        assertEquals(SpeakerStandIn.NAME, rowName(1));
        assertEquals(mApp.getString(R.string.bluetooth_state_connected), rowState(1));
        // click(2) taps OTHER while the speaker holds the media link, so the page disconnects the
        // speaker first.
        click(2);
        assertNull(AppServices.instance().deviceManager().getConnectedMediaDevice());
        // The page waits 4 s before connecting OTHER; idleFor advances the clock by that much so
        // the delayed connect runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(() -> mApp.getString(R.string.bluetooth_state_connected).equals(rowState(2)));
        assertEquals(OTHER, AppServices.instance().deviceServices().getConnectedDevice().deviceAddress());
        assertEquals(mApp.getString(R.string.bluetooth_state_paired), rowState(1));
    }

    /** Tapping the connected speaker asks first; OK disconnects it. */
    @Test
    public void disconnectAsksFirst() throws Exception {
        open(null);
        // Tapping the connected speaker only opens the confirmation, so the speaker stays
        // connected until confirm().
        click(1);
        assertNotNull(AppServices.instance().deviceManager().getConnectedMediaDevice());
        confirm();
        idle();
        assertNull(AppServices.instance().deviceManager().getConnectedMediaDevice());
        assertEquals(mApp.getString(R.string.bluetooth_state_paired), rowState(1));
    }

    /** Rename from the long-press menu: at most 40 characters, the list shows the new name; a device gone meanwhile is let be. */
    @Test
    public void renameIsLimitedAndShowsInTheList() throws Exception {
        open(null);
        // Item 0 of the long-press menu is taken as Rename; the rename dialog then becomes the
        // latest dialog.
        row(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = find(rename.getWindow().getDecorView(), EditText.class);
        assertEquals(SpeakerStandIn.NAME, name.getText().toString());
        // A 47-character name: the field keeps only the first 40 characters, ending in "televis".
        name.setText("Living room speaker, left of the television set");
        assertEquals("Living room speaker, left of the televis", name.getText().toString());
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Living room speaker, left of the televis", rowName(1));

        // Second rename, on OTHER: while its dialog is open the device is unbonded and the bond
        // broadcast is sent, so the device manager drops it before OK is pressed.
        row(2).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        BluetoothDevice other = mAdapter.getRemoteDevice(OTHER);
        shadowOf(other).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>(
                Arrays.asList(mAdapter.getRemoteDevice(SpeakerStandIn.ADDRESS))));
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        idle();
        assertNull(AppServices.instance().deviceManager().getDeviceByAddress(OTHER));
        // OK for a device that is gone only closes the dialog.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(rename.isShowing());
    }

    /** Quick pair finds a speaker in pairing mode, pairs it and connects it. */
    @Test
    public void quickPairPairsTheSpeaker() throws Exception {
        open(null);
        // Quick pair opens a dialog and starts discovery.
        mPage.findViewById(R.id.btn_sbx_connect).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mAdapter.isDiscovering());
        found(device(FOUND, "Headphones", false));
        // Only this device gets the loudspeaker class, so quick pair picks it over Headphones,
        // which was found first.
        BluetoothDevice speaker = device("00:11:22:33:44:99", "New Speaker", true);
        shadowOf(speaker).setCreatedBond(true);
        found(speaker);
        // The dialog closes once pairing and connecting are done, so the wait is for that rather
        // than for a fixed time.
        await(() -> !dialog.isShowing());
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, mAdapter.getRemoteDevice(FOUND).getBondState());
        assertTrue(AppServices.instance().deviceManager().getDeviceByAddress("00:11:22:33:44:99").isConnected());
    }

    /** Opened alone by its action (the manifest routes it), the page has no bottom bar. */
    @Test
    public void bluetoothOnlyLaunchHasNoBottomBar() throws Exception {
        Intent intent = new Intent("android.intent.action.CENTRAL_BLUETOOTH");
        assertEquals(BluetoothActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        open(intent);
        // Launched through this action, the page keeps the bottom bar INVISIBLE, while the list
        // still shows the speaker at row 1.
        assertEquals(View.INVISIBLE, mPage.findViewById(R.id.bottomButtons).getVisibility());
        assertEquals(SpeakerStandIn.NAME, rowName(1));
    }

    // ---------------------------------------------------------------------------------------------

    private void open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so the list exists before
        // the wait below.
        mPage = Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();
        // More than two children means rows 0 to 2 exist, which covers the speaker at 1 and OTHER
        // at 2.
        await(() -> list() != null && list().getChildCount() > 2);
    }

    // The device for the address, named through its shadow; speaker true gives it the
    // AUDIO_VIDEO_LOUDSPEAKER class that quick pair looks for.
    private BluetoothDevice device(String address, String name, boolean speaker) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (speaker) {
            // BluetoothClass has no public constructor taking the class value, so
            // ReflectionHelpers calls it with the int.
            shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)));
        }
        return device;
    }

    /** The radio reports a device that the scan found. */
    private void found(BluetoothDevice device) {
        // The broadcast carries only EXTRA_DEVICE; idle() lets the page's receiver add the row
        // before the caller looks.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private ListView list() {
        return mPage.findViewById(R.id.list_device);
    }

    private View row(int position) {
        // ListView children are only the rows on screen, so a list position becomes a child index
        // by subtracting the first visible position; with position 0 on top, position 4 is child
        // 4.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private String rowName(int position) {
        return text(row(position).findViewById(R.id.device_name));
    }

    private String rowState(int position) {
        return text(row(position).findViewById(R.id.device_state));
    }

    private void click(int position) {
        // The position is passed both as the item position and as its id.
        list().performItemClick(row(position), position, position);
        idle();
    }

    private static void idle() {
        // Two passes, so tasks queued while the first pass runs, such as work posted from a
        // broadcast receiver, also run before the test asserts.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }
}
