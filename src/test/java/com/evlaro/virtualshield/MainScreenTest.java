/*
 * Checks the main screen and the device list without a connection: the screen first shown, a
 * chosen board kept across a restart, scanning for boards, and the options menu.
 */
package com.evlaro.virtualshield;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.evlaro.virtualshield.service.VirtualShieldService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.evlaro.virtualshield.host.RobolectricHost.BOARD_ADDRESS;
import static com.evlaro.virtualshield.host.RobolectricHost.BOARD_NAME;
import static com.evlaro.virtualshield.host.RobolectricHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startShowsNoDeviceStartAndTheThreeShields() {
        MainActivity main = host.launch().get();

        // Launching starts VirtualShieldService as well as binding to it.
        assertEquals(VirtualShieldService.class.getName(),
                shadowOf(host.application).getNextStartedService().getComponent().getClassName());
        assertEquals("No device", text(main, R.id.board_name));
        assertEquals("Start", text(main, R.id.board_connection_switcher));
        // The three rows in order, each with its name and state, none enabled.
        assertEquals("Internet: Disabled", row(main, R.id.list_shield, 0));
        assertEquals("Location: Disabled", row(main, R.id.list_shield, 1));
        assertEquals("Accelerometer: Disabled", row(main, R.id.list_shield, 2));
    }

    @Test
    public void chosenBoardIsShownAndRememberedAcrossRestarts() {
        ActivityController<MainActivity> main = host.launch();
        chooseBoard(main);

        assertEquals(BOARD_NAME, text(main.get(), R.id.board_name));
        assertEquals(BOARD_ADDRESS, text(main.get(), R.id.board_address));

        // The chosen board must outlive this activity instance: after destroy and a fresh launch,
        // its name is still shown.
        main.pause().stop().destroy();
        MainActivity restarted = host.launch().get();
        assertEquals(BOARD_NAME, text(restarted, R.id.board_name));
    }

    @Test
    public void scanListsNewBoardsAndToastsWhenNoneIsFound() {
        // Built without a request intent; the paired list alone shows the bonded board.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(BOARD_NAME + ": " + BOARD_ADDRESS, deviceRow(list, R.id.paired_devices));

        click(list, R.id.button_scan);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Scan shows a progress dialog and starts discovery on the adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Ending discovery with no ACTION_FOUND gives the toast and leaves the new-devices list
        // hidden.
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("No devices found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.new_devices).getVisibility());

        click(list, R.id.button_scan);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Other board");
        // One found device, then the end of discovery: the dialog is dismissed and the new-devices
        // list appears with that device in row 0.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, list.findViewById(R.id.new_devices).getVisibility());
        assertEquals("Other board: 66:77:88:99:AA:BB", deviceRow(list, R.id.new_devices));
    }

    @Test
    public void menuOpensFeedbackPageAndShowsAbout() {
        MainActivity main = host.launch().get();
        Menu menu = shadowOf(main).getOptionsMenu();
        // The three menu items in order.
        assertEquals("Bluetooth device, Feedback, About", menu.getItem(0).getTitle() + ", "
                + menu.getItem(1).getTitle() + ", " + menu.getItem(2).getTitle());

        shadowOf(main).clickMenuItem(R.id.action_feedback);
        Intent browser = shadowOf(main).getNextStartedActivity();
        // Feedback opens an ACTION_VIEW intent to a form page.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://docs.google.com/forms/"));

        shadowOf(main).clickMenuItem(R.id.action_about);
        // About shows the about string as a toast.
        assertEquals(main.getString(R.string.about), ShadowToast.getTextOfLatestToast());
    }

    private static String deviceRow(DeviceListActivity list, int listId) {
        ListView view = list.findViewById(listId);
        View row = view.getAdapter().getView(0, null, view);
        // Device rows use R.id.name and R.id.address, not the two-line layout of the shield lists.
        return text(row, R.id.name) + ": " + text(row, R.id.address);
    }
}
