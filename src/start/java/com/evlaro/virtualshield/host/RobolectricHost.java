/*
 * Builds the Android setting that the tests and StartApp run the app in, with one
 * VirtualShieldService instance shared by the test code and any bindService from the app. launch
 * starts MainActivity on top of it. idle and await drive the main looper, so work posted from the
 * board's and link's threads takes effect.
 */
package com.evlaro.virtualshield.host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evlaro.virtualshield.MainActivity;
import com.evlaro.virtualshield.board.Board;
import com.evlaro.virtualshield.service.VirtualShieldService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric lacks: Bluetooth on, the board stand-in paired as a bonded
 * device, VirtualShieldService built and started, and its binder handed to bindService.
 */
public class RobolectricHost {
    /**
     * The bonded device's address and name; tests compare the main screen's and device list's
     * texts with these.
     */
    public static final String BOARD_ADDRESS = "00:11:22:33:44:55";
    public static final String BOARD_NAME = "Shield board";

    public final Application application;
    public final Board board;
    public final VirtualShieldService service;

    public RobolectricHost() throws IOException {
        application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned on and the board paired and started before the service is created,
        // so the service sees them from its first command.
        shadowOf(adapter).setEnabled(true);
        board = new Board(adapter, BOARD_ADDRESS, BOARD_NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(board.device));
        board.start();

        // Flags 0 and start id 1; a test later sends a second start command with start id 2.
        service = Robolectric.buildService(VirtualShieldService.class).create().startCommand(0, 1).get();
        Intent intent = new Intent(application, VirtualShieldService.class);
        // Registers the service's binder for this intent, so a bindService from the app gets the
        // same instance the tests inspect.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, VirtualShieldService.class), service.onBind(intent));
    }

    /**
     * Starts the app as its launcher does, and lets the service's binding arrive.
     */
    public ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task now due on the main looper, including handler messages posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until condition holds: the board and OkHttp answer on their own threads.
     */
    public static void await(BooleanSupplier condition) {
        // Gives up after 10 seconds and polls every 10 ms; each pass drains the main looper first,
        // so results posted from other threads land before condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an IllegalStateException, so callers need not handle a
                // checked exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
