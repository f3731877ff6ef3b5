/*
 * Robolectric tests of the shield screen reached from MainActivity's list. The switch toggles a
 * shield between Disabled and Enabled, with row 0 of the settings list showing the state and row 1
 * the send period. The send period is validated, saved on leaving the screen and put into words by
 * SensorShield.getDelayMillisString. The tests also cover a switch pressed before the service
 * binds, and a running shield, where both the switch and the settings are ignored.
 */
package com.evlaro.virtualshield;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.evlaro.virtualshield.model.SensorShield;
import com.evlaro.virtualshield.model.Shield;
import com.evlaro.virtualshield.service.VirtualShieldService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ShieldScreenTest extends AppTestBase {

    @Test
    public void shieldOpensFromTheListAndIsEnabledAndDisabled() {
        ActivityController<MainActivity> main = host.launch();
        ActivityController<ShieldActivity> screen = openShield(main, 2);
        ShieldActivity shield = screen.get();

        assertEquals("Accelerometer Shield", shield.getTitle().toString());
        assertEquals("Enable", text(shield, R.id.shield_switch));
        assertEquals("State: Disabled", row(shield, R.id.setting_list_view, 0));
        // The reading view stays hidden while the shield is disabled. Once the shield is enabled
        // and the screen reopened, it shows zeros until a sensor event arrives.
        assertEquals(View.GONE, shield.findViewById(R.id.value).getVisibility());

        click(shield, R.id.shield_switch);
        assertEquals("Disable", text(shield, R.id.shield_switch));
        assertEquals("State: Enabled", row(shield, R.id.setting_list_view, 0));

        // The list row shows the new state once the test goes back to the list.
        back(screen, main);
        assertEquals("Accelerometer: Enabled", row(main.get(), R.id.list_shield, 2));
        ShieldActivity reopened = openShield(main, 2).get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.value).getVisibility());
        assertEquals("x: 0.0\ny: 0.0\nz: 0.0", text(reopened, R.id.value));

        click(reopened, R.id.shield_switch);
        assertEquals("Enable", text(reopened, R.id.shield_switch));
        assertEquals("State: Disabled", row(reopened, R.id.setting_list_view, 0));
    }

    @Test
    public void switchDoesNothingBeforeTheServiceConnects() {
        // With the service unbindable the screen never gets its service connection, so the switch
        // has no shield to change and the stored state stays DISABLED.
        shadowOf(host.application).declareComponentUnbindable(
                new ComponentName(host.application, VirtualShieldService.class));
        Intent intent = new Intent(host.application, ShieldActivity.class).putExtra("shield_pos", 2);
        ShieldActivity shield = Robolectric.buildActivity(ShieldActivity.class, intent).setup().get();

        click(shield, R.id.shield_switch);
        assertEquals(Shield.State.DISABLED, Shield.getState(shield, Shield._ID.ACCELEROMETER));
    }

    @Test
    public void sendPeriodIsSavedOnLeavingTheScreenAndLoadedAgain() {
        ActivityController<MainActivity> main = host.launch();
        ActivityController<ShieldActivity> shield = openShield(main, 1);
        assertEquals("Send Period: 10 seconds", row(shield.get(), R.id.setting_list_view, 1));

        editSetting(shield.get(), 1, "250");
        assertEquals("Send Period: 250 milliseconds", row(shield.get(), R.id.setting_list_view, 1));
        // Leaving the screen saves the period, and the reopened screen loads 250 back.
        back(shield, main);

        ShieldActivity reopened = openShield(main, 1).get();
        assertEquals("Send Period: 250 milliseconds", row(reopened, R.id.setting_list_view, 1));
    }

    @Test
    public void sendPeriodDialogRefusesValuesUnder100AndNonNumbers() {
        ShieldActivity shield = openShield(host.launch(), 2).get();

        // "99" is under the minimum and "1.5" is not a whole number. Resetting the toast lets each
        // check see only its own message, and the row keeps the 10-second default.
        for (String value : new String[] {"99", "1.5"}) {
            ShadowToast.reset();
            editSetting(shield, 1, value);
            assertEquals(value, "The send period must be a whole number of 100 ms or more",
                    ShadowToast.getTextOfLatestToast());
            assertEquals("Send Period: 10 seconds", row(shield, R.id.setting_list_view, 1));
        }
        // 100 is the smallest value accepted.
        editSetting(shield, 1, "100");
        assertEquals("Send Period: 100 milliseconds", row(shield, R.id.setting_list_view, 1));
    }

    @Test
    public void delayMillisReadsAsMillisecondsSecondsAndMinutes() {
        // Part seconds are dropped, so 1500 gives 1 second and 2999 gives 2. 125000 is 2 minutes
        // and 5 seconds, and a count of 1 keeps the unit singular.
        assertEquals("999 milliseconds", SensorShield.getDelayMillisString(999));
        assertEquals("1 second", SensorShield.getDelayMillisString(1000));
        assertEquals("1 second", SensorShield.getDelayMillisString(1500));
        assertEquals("2 seconds", SensorShield.getDelayMillisString(2999));
        assertEquals("2 minutes and 5 seconds", SensorShield.getDelayMillisString(125000));
        assertEquals("1 minute and 1 second", SensorShield.getDelayMillisString(61000));
    }

    @Test
    public void settingsAndStateAreRefusedWhileTheShieldRuns() {
        // The accelerometer, the shield at list position 2, is enabled before connect so it is
        // running when its screen opens.
        host.service.getShield(2).enable();
        ActivityController<MainActivity> main = host.launch();
        connect(main);
        ShieldActivity shield = openShield(main, 2).get();

        ShadowToast.reset();
        // Tapping the send period row gives the toast and opens no dialog.
        clickRow(shield, R.id.setting_list_view, 1);
        assertEquals("Settings cannot be changed while the shield is running", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The switch is ignored too: it still offers Disable and the state stays Enabled.
        click(shield, R.id.shield_switch);
        assertEquals("Disable", text(shield, R.id.shield_switch));
        assertEquals("State: Enabled", row(shield, R.id.setting_list_view, 0));
    }
}
