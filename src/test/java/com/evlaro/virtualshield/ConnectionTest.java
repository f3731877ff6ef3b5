/*
 * Drives the board link through the main screen's switcher and the service: start and stop, a
 * repeated start command, a silent board that times out, a link that fails to open, and a link the
 * board ends.
 */
package com.evlaro.virtualshield;

import android.content.Intent;
import android.os.Looper;

import com.evlaro.virtualshield.board.Board;
import com.evlaro.virtualshield.com.BaseBluetoothSPP;
import com.evlaro.virtualshield.model.Shield;
import com.evlaro.virtualshield.service.VirtualShieldService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.evlaro.virtualshield.host.RobolectricHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionTest extends AppTestBase {

    @Test
    public void startConnectsAndRunsEnabledShieldsAndStopDisconnects() throws Exception {
        // The shield is enabled before launch, so it is among the shields that Start runs.
        host.service.getShield(Shield._ID.ACCELEROMETER).enable();
        ActivityController<MainActivity> main = host.launch();
        chooseBoard(main);

        click(main.get(), R.id.board_connection_switcher);
        // The first packet after Start is CONNECT, sent before the switcher shows "Stop".
        assertTrue(nextPacket().isConnect());
        await(() -> text(main.get(), R.id.board_connection_switcher).equals("Stop"));
        assertEquals("Connected to the board", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
        // The enabled shield runs under the key "2".
        assertEquals(Shield.State.STARTED, host.service.getRunningShield("2").getState());

        click(main.get(), R.id.board_connection_switcher);
        // Stop sends DISCONNECT before the switcher turns back to "Start".
        assertTrue(nextPacket().isDisconnect());
        await(() -> text(main.get(), R.id.board_connection_switcher).equals("Start"));
        assertEquals("Disconnected from the board", ShadowToast.getTextOfLatestToast());
        assertNull(host.service.getRunningShield("2"));
    }

    @Test
    public void aSecondStartCommandKeepsTheConnectionAndItsShields() {
        host.service.getShield(Shield._ID.ACCELEROMETER).enable();
        ActivityController<MainActivity> main = host.launch();
        connect(main);

        // A second start command, with start id 2, on the same service instance.
        host.service.onStartCommand(new Intent(host.application, VirtualShieldService.class), 0, 2);
        assertEquals(Shield.State.STARTED, host.service.getRunningShield("2").getState());
        click(main.get(), R.id.board_connection_switcher);
        await(() -> text(main.get(), R.id.board_connection_switcher).equals("Start"));
        assertNull(host.service.getRunningShield("2"));
    }

    @Test
    public void noConnackWithin30SecondsTimesOut() throws Exception {
        // The board does not answer the CONNECT.
        host.board.setSilent(true);
        ActivityController<MainActivity> main = host.launch();
        chooseBoard(main);

        click(main.get(), R.id.board_connection_switcher);
        assertTrue(nextPacket().isConnect());
        // Moves the main looper's clock 30 seconds ahead, so work posted with that delay runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ShadowToast.showedToast("The board did not answer in time"));
        // The state returns to STATE_NONE through the link thread, so this is awaited rather than
        // checked at once.
        await(() -> host.service.getState() == BaseBluetoothSPP.STATE_NONE);
        assertEquals("Start", text(main.get(), R.id.board_connection_switcher));
    }

    @Test
    public void failedLinkGivesItsToast() throws Exception {
        ActivityController<MainActivity> main = host.launch();
        chooseBoard(main);
        // A socket of the board's device is closed before Start; the test expects the open to
        // fail, which LinkThread turns into STATE_NONE and LINK_FAILED.
        host.board.device.createRfcommSocketToServiceRecord(null).close();

        click(main.get(), R.id.board_connection_switcher);
        await(() -> "Unable to connect to the board".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BaseBluetoothSPP.STATE_NONE, host.service.getState());
    }

    @Test
    public void linkEndedByTheBoardStopsShieldsAndGivesItsToast() throws Exception {
        host.service.getShield(Shield._ID.ACCELEROMETER).enable();
        ActivityController<MainActivity> main = host.launch();
        connect(main);

        // Ends the link from the board's side; LinkThread sees -1 or an IOException and calls
        // stop, which posts LINK_ENDED because the state was connected.
        host.board.end();
        await(() -> text(main.get(), R.id.board_connection_switcher).equals("Start"));
        assertEquals("Disconnected from the board", ShadowToast.getTextOfLatestToast());
        assertNull(host.service.getRunningShield("2"));
        assertEquals(BaseBluetoothSPP.STATE_NONE, host.service.getState());
    }
}
