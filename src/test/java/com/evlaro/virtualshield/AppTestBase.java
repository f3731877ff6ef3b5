/*
 * Gives each test a fresh RobolectricHost and drives the app through real views: reading texts and
 * list rows, clicking, moving between activities with ActivityController, and answering dialogs.
 * Every action ends in idle or await, so posted work has run before the next assertion. nextPacket
 * and nextPublish read what the app wrote to the board, waiting up to await's 10 seconds.
 */
package com.evlaro.virtualshield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evlaro.virtualshield.board.Board;
import com.evlaro.virtualshield.host.RobolectricHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.evlaro.virtualshield.host.RobolectricHost.await;
import static com.evlaro.virtualshield.host.RobolectricHost.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the README's start does, and works its screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RobolectricHost host;

    @Before
    public void startHost() throws Exception {
        // A new host per test, so each test gets its own board, service and Bluetooth state.
        host = new RobolectricHost();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        // idle afterwards runs whatever the click posted, so assertions see its effects.
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Line 1 and line 2 of a row of a list.
     */
    protected static String row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Asks the adapter for a fresh row with no convertView, so the text is read without the
        // list being laid out.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, android.R.id.text1) + ": " + text(row, android.R.id.text2);
    }

    protected static void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The position is also passed as the row id; idle then runs the work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Chooses the board in the device list that the menu opens, and returns to the main screen.
     */
    protected static void chooseBoard(ActivityController<MainActivity> main) {
        // The menu item starts DeviceListActivity for a result; its intent is taken from the
        // shadow and used to build that activity.
        shadowOf(main.get()).clickMenuItem(R.id.action_switcher_bluetooth);
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // main is paused as it would be while covered by the list.
        main.pause();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        // Row 0 of the paired list is the board, the only bonded device.
        clickRow(list, R.id.paired_devices, 0);
        // Delivers the list's result code and intent back to main as the platform would.
        shadowOf(main.get()).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        main.resume();
        idle();
    }

    /**
     * The next packet the app sends to the board.
     */
    protected Board.Packet nextPacket() {
        // A one-element array, because the lambda cannot assign a local variable.
        Board.Packet[] packet = new Board.Packet[1];
        // Polls the board until it has a packet; fails after 10 seconds if the app sends none.
        await(() -> (packet[0] = host.board.nextPacket()) != null);
        return packet[0];
    }

    /**
     * The next PUBLISH on topic that the app sends to the board.
     */
    protected Board.Packet nextPublish(String topic) {
        Board.Packet packet;
        do {
            packet = nextPacket();
        } while (packet.topic == null || !packet.topic.equals(topic));
        return packet;
    }

    protected static void connect(ActivityController<MainActivity> main) {
        chooseBoard(main);
        click(main.get(), R.id.board_connection_switcher);
        // "Stop" on the switcher is taken as the sign that the link is up.
        await(() -> text(main.get(), R.id.board_connection_switcher).equals("Stop"));
    }

    /**
     * Opens a shield's screen from the main screen's list.
     */
    protected static ActivityController<ShieldActivity> openShield(ActivityController<MainActivity> main, int position) {
        clickRow(main.get(), R.id.list_shield, position);
        // The row click started ShieldActivity; its intent carries whatever the click put in it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<ShieldActivity> shield = Robolectric.buildActivity(ShieldActivity.class, intent).setup();
        idle();
        return shield;
    }

    /**
     * Leaves a shield's screen for the main screen.
     */
    protected static void back(ActivityController<ShieldActivity> shield, ActivityController<MainActivity> main) {
        // The shield screen is taken through its full teardown before main comes back.
        shield.pause().stop().destroy();
        main.resume();
        idle();
    }

    /**
     * Opens a setting's dialog, types into it and presses OK.
     */
    protected static void editSetting(Activity shield, int position, String value) {
        clickRow(shield, R.id.setting_list_view, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.topic)).setText(value);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void choosePost(Activity shield, int position) {
        clickRow(shield, R.id.setting_list_view, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Button) ((RadioGroup) dialog.findViewById(R.id.radio_group)).getChildAt(1)).performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
