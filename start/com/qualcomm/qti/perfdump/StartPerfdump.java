package com.qualcomm.qti.perfdump;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.Device;

/**
 * The start: under Robolectric, the app's host here, it lays out the device's stand-ins from
 * stubs/, starts the app as the launcher does and prints what the home screen shows.
 * Run it with: mvn -q test -Dtest=StartPerfdump
 */
@RunWith(RobolectricTestRunner.class)
public class StartPerfdump {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.layOut(app, new ComponentName("com.example.game", "com.example.game.GameActivity"));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> home = Class.forName(launcher.getComponent().getClassName());
        Robolectric.buildActivity(home.asSubclass(HomeActivity.class), launcher).setup();

        System.out.println("Started " + launcher.getComponent().flattenToShortString());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("Dialog: " + shadowOf(alert).getMessage()
                    + " [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        for (SwitchPreference mode : new SwitchPreference[]{HomeActivity.switchManualMode,
                HomeActivity.switchAutoSaveMode, HomeActivity.switchTraceDumpMode}) {
            System.out.println("Switch: " + mode.getTitle() + " " + (mode.isChecked() ? "on" : "off")
                    + (mode.isEnabled() ? "" : " (locked)"));
        }
    }
}
