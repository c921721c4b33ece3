/*
 * Drives the settings screen under Robolectric. Starts the screen sends to the service are not run
 * by the framework but recorded by the application shadow. deliverStarts drains those records into
 * one ServiceController, so each test checks both what the screen saved to preferences and what
 * the service did with it. Service and screen are linked through MonitorService.configUi, a static
 * that survives between tests and is cleared in setUp. Zone reads point at a folder that doesn't
 * exist, so chip temperatures stay null and nothing depends on the host's thermal files.
 */
package com.dranevo.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import sensors.ThermalSensors;

/** The settings screen's jobs, with the service created from the intents that the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Null until the first delivered start creates the service; every later start reaches that
     * same instance.
     */
    private ServiceController<MonitorService> service;

    @Before
    public void setUp() {
        // A static left over from an earlier test would point readings at a screen that is gone.
        MonitorService.configUi = null;
        // The folder is never created, so listFiles returns null and every chip read gives null.
        ThermalSensors.zonesDir = new File("target/no-thermal-zones");
    }

    private LaunchActivity open() {
        // setup takes the activity through create, start and resume, so it is visible and its
        // views are bound.
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** Hands each start that the app sent to the service, creating it on the first. */
    private MonitorService deliverStarts() {
        // Each recorded start is taken once and must target the monitor service. A test that
        // triggers none returns the service created by an earlier call, which is null if there was
        // none.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(MonitorService.class.getName(), intent.getComponent().getClassName());
            if (service == null) service = Robolectric.buildService(MonitorService.class, intent).create();
            // Every delivery reuses start id 1, which is enough because these tests never stop by
            // id.
            service.withIntent(intent).startCommand(0, 1);
        }
        return service.get();
    }

    private Notification notification() {
        // Id 1 is the foreground id the service notifies under.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void openShowsSavedSettingsAndStartsTheMonitor() {
        // Saved before the screen opens, so it tests reading stored values rather than defaults.
        prefs.edit().putBoolean("temp_celsius", false).putBoolean("start_on_boot", true)
                .putFloat("overlay_opacity", 0.4f).apply();
        LaunchActivity screen = open();
        assertTrue(((RadioButton) screen.findViewById(R.id.temp_fahrenheit)).isChecked());
        assertTrue(screen.startOnBootSwitch.isChecked());
        // The opacity fraction 0.4 shows as progress 40 out of 100.
        assertEquals(40, screen.overlayOpacitySeekBar.getProgress());
        // overlay_status was never saved, so the switch defaults to off.
        assertFalse(screen.overlaySwitch.isChecked());

        deliverStarts();
        // No battery broadcast has arrived, so the temperature is 0 °C, shown as 0 × 9/5 + 32 =
        // 32.0 °F.
        assertEquals("Temperature 32.0°F", ((TextView) screen.findViewById(R.id.status_title)).getText().toString());
    }

    @Test
    public void overlaySwitchWithPermissionShowsAndRemovesTheWidget() {
        // Granting the overlay permission in the shadow lets the switch turn on without asking.
        ShadowSettings.setCanDrawOverlays(true);
        LaunchActivity screen = open();
        // A click on the preference row toggles its switch, the same as touching the switch
        // itself.
        screen.findViewById(R.id.overlay_switch_preference).performClick();
        assertTrue(prefs.getBoolean("overlay_status", false));
        // The dependent controls are enabled only while the overlay is on.
        assertTrue(screen.overlayClickableSwitch.isEnabled());
        assertTrue(screen.overlayOpacitySeekBar.isEnabled());
        MonitorService monitor = deliverStarts();
        // The service attaches the widget to a window only once it gets the start the switch sent.
        assertTrue(monitor.overlayView.isAttachedToWindow());

        screen.overlaySwitch.toggle();
        assertFalse(prefs.getBoolean("overlay_status", true));
        assertFalse(screen.overlayOpacitySeekBar.isEnabled());
        // After the off start the service drops its widget, leaving overlayView null.
        assertNull(deliverStarts().overlayView);
    }

    @Test
    public void overlaySwitchWithoutPermissionAsksForItAndFollowsTheAnswer() {
        LaunchActivity screen = open();
        // Without the permission, turning the switch on asks for it instead of turning on.
        screen.overlaySwitch.toggle();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The request names this app's package so the settings page opens on it.
        assertEquals("package:com.dranevo.thermal", asked.getDataString());
        assertFalse(screen.overlaySwitch.isChecked());
        // Nothing is saved while the permission is missing.
        assertFalse(prefs.getBoolean("overlay_status", false));

        ShadowSettings.setCanDrawOverlays(true);
        // Coming back with the permission now granted turns the switch on through the result
        // handler.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(screen.overlaySwitch.isChecked());
        assertTrue(screen.overlayClickableSwitch.isEnabled());
    }

    @Test
    public void clickableSwitchDecidesWhetherTheWidgetTakesTouches() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("overlay_status", true).apply();
        LaunchActivity screen = open();
        // The touchable flag is clear by default, so the widget takes touches.
        assertEquals(0, deliverStarts().overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Turning clickable off restarts the service, which sets FLAG_NOT_TOUCHABLE.
        screen.findViewById(R.id.overlay_clickable_preference).performClick();
        assertFalse(prefs.getBoolean("overlay_clickable", true));
        MonitorService monitor = deliverStarts();
        assertTrue((monitor.overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // The attached view's params carry the same flags, so the change reached the window
        // manager and not just the service's copy.
        assertEquals(monitor.overlayParams.flags, ((WindowManager.LayoutParams) monitor.overlayView.getLayoutParams()).flags);
    }

    @Test
    public void opacitySavesTheFractionAndTheWidgetFollows() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("overlay_status", true).apply();
        LaunchActivity screen = open();
        // Setting the progress saves at once: 40 becomes the fraction 0.4.
        screen.overlayOpacitySeekBar.setProgress(40);
        assertEquals(0.4f, prefs.getFloat("overlay_opacity", 0f), 1e-6);
        // The rebuilt widget's alpha follows the saved fraction.
        assertEquals(0.4f, deliverStarts().overlayView.getAlpha(), 1e-6);
    }

    @Test
    public void temperatureUnitIsSavedAndReachesTheNotification() {
        LaunchActivity screen = open();
        screen.findViewById(R.id.temp_fahrenheit).performClick();
        assertFalse(prefs.getBoolean("temp_celsius", true));
        deliverStarts();
        // The title is 32.0 °F because no reading has come in yet.
        assertEquals("Temperature 32.0°F", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        screen.findViewById(R.id.temp_celsius).performClick();
        assertTrue(prefs.getBoolean("temp_celsius", false));
    }

    @Test
    public void startOnBootStartsTheMonitorAfterBootOnlyWhenOn() {
        LaunchActivity screen = open();
        // Opening the screen already recorded a start; clearing it leaves only starts caused by
        // the boot broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches the receiver only when the main looper runs.
        ShadowLooper.idleMainLooper();
        // With start_on_boot off, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        screen.findViewById(R.id.start_on_boot_preference).performClick();
        assertTrue(prefs.getBoolean("start_on_boot", false));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopAndQuitStopsTheMonitorWhileOkOnlyCloses() {
        LaunchActivity screen = open();
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
        // OK only closes the screen; the service keeps running.
        assertNull(shadowOf(app).getNextStoppedService());

        screen = open();
        screen.findViewById(R.id.btn_stop_quit).performClick();
        assertTrue(screen.isFinishing());
        // Stop and quit both closes the screen and stops the service.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationActionsReachTheOpenScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The controller is kept so a new intent can be delivered to this same screen later.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity screen = controller.get();
        deliverStarts();

        // Each reading updates the header.
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // The title is the status name and the temperature: severe with no reading gives "Severe |
        // 0.0°C".
        assertEquals("Severe | 0.0°C", ((TextView) screen.findViewById(R.id.status_title)).getText().toString());
        assertEquals(app.getString(R.string.thermal_detail_severe), ((TextView) screen.findViewById(R.id.status_detail)).getText().toString());
        // The icon level is the status plus one: severe, status 3, gives level 4.
        assertEquals(4, ((ImageView) screen.findViewById(R.id.status_icon)).getDrawable().getLevel());

        // Show overlay: the open screen's switch follows.
        Notification.Action[] actions = notification().actions;
        // With the overlay permission there are two actions: disable first, then the overlay
        // toggle.
        assertEquals("Show overlay", actions[1].title.toString());
        // The action's saved intent is delivered by hand as start id 2, the way the system would
        // deliver it on a tap.
        service.withIntent(shadowOf(actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(prefs.getBoolean("overlay_status", false));
        assertTrue(screen.overlaySwitch.isChecked());
        // The action's title flips once the overlay is on.
        assertEquals("Hide overlay", notification().actions[1].title.toString());

        // Disable: the service stops and sends the screen its stop action.
        shadowOf(app).clearStartedServices();
        service.withIntent(shadowOf(notification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        // The disable action makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Intent stop = shadowOf(app).getNextStartedActivity();
        // The stop intent the service sent is delivered to the screen that is already open.
        controller.newIntent(stop);
        assertTrue(screen.isFinishing());

        // A screen that the stop action creates closes at once and starts nothing.
        assertTrue(Robolectric.buildActivity(LaunchActivity.class, stop).create().get().isFinishing());
        // It doesn't start the monitor again.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
