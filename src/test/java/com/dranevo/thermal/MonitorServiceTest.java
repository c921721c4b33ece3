/*
 * Runs the monitor service under Robolectric, feeding it readings the way Android does: battery
 * broadcasts, thermal status changes from the PowerManager shadow, sensor events from the
 * SensorManager shadow, and zone files in a temporary folder. Each test starts the service through
 * startMonitor and builds it from the intent that call sent. The test then checks the service's
 * public fields, the notification under id 1 and the widget views. Timed work, meaning the
 * periodic update and the end of the flash, runs only when the main looper is advanced, so each
 * test decides when time passes.
 */
package com.dranevo.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import sensors.ThermalSensors;

/** The monitor service's jobs and the rules they rest on, with readings delivered as Android does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonitorServiceTest {

    @Rule
    public final TemporaryFolder zones = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final PowerManager power = app.getSystemService(PowerManager.class);
    private ServiceController<MonitorService> controller;

    @Before
    public void setUp() {
        // configUi is static, so a screen left by another test could otherwise get this test's
        // readings.
        MonitorService.configUi = null;
        ThermalSensors.zonesDir = zones.getRoot();
    }

    /** Starts the monitor as the app does and creates the service from the intent it sent. */
    private MonitorService start() {
        MonitorService.startMonitor(app);
        // The service is built from the exact intent the app sent, so its extras and component are
        // the real ones.
        controller = Robolectric.buildService(MonitorService.class, shadowOf(app).getNextStartedService());
        // create and then startCommand, in that order, as the system calls them.
        return controller.create().startCommand(0, 1).get();
    }

    private MonitorService startWithWidget() {
        ShadowSettings.setCanDrawOverlays(true);
        // Both conditions the widget needs: the permission and the saved switch.
        prefs.edit().putBoolean("overlay_status", true).apply();
        return start();
    }

    private void zone(String name, String type, String temp) throws Exception {
        File dir = new File(zones.getRoot(), name);
        dir.mkdirs();
        // Trailing newlines copy the real zone files, so the reader's trim is tested too.
        Files.writeString(new File(dir, "type").toPath(), type + "\n");
        Files.writeString(new File(dir, "temp").toPath(), temp + "\n");
    }

    private void battery(int tenths, int level, int microamperes) {
        // The current is set before the broadcast, because the receiver reads the property while
        // handling it.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microamperes);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void thermalStatus(int status) {
        // The shadow calls the listener; idling runs any work that posts.
        shadowOf(power).setCurrentThermalStatus(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private String text(MonitorService service, int id) {
        return ((TextView) service.overlayView.findViewById(id)).getText().toString();
    }

    private Sensor sensor(int type, String name) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    @Test
    public void notificationShowsStatusTemperatureAndOpensTheScreen() {
        MonitorService service = start();
        // The service went foreground under id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        thermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        battery(412, 80, 0);

        Notification notification = notification();
        // 412 tenths gives 41.2 °C, shown after the status name.
        assertEquals("Moderate | 41.2°C", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.thermal_detail_moderate), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Moderate, status 2, uses the level 3 icon.
        assertEquals(R.drawable.mts_level3, notification.getSmallIcon().getResId());
        // Without the overlay permission only the disable action appears.
        assertEquals(1, notification.actions.length);
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        prefs.edit().putBoolean("notification_icon_temp", true).apply();
        // A new start command rereads the preferences, and the icon becomes a drawn bitmap instead
        // of a resource.
        controller.startCommand(0, 2);
        assertEquals(Icon.TYPE_BITMAP, notification().getSmallIcon().getType());
    }

    @Test
    public void thermalStatusRules() {
        MonitorService service = start();
        // Before any status the level is 0; the first status sets it and is not spoken.
        shadowOf(power).setIsInteractive(true);
        // A status of -1 before any real status leaves level 0 and no name.
        service.applyThermalStatus(-1);
        assertEquals(0, service.thermalLevel);
        assertNull(service.thermalStatusName);
        service.applyThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        assertEquals(1, service.thermalLevel);
        assertEquals("Normal", service.thermalStatusName);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // A repeated status changes nothing.
        service.thermalDetail = "kept";
        service.applyThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        assertEquals("kept", service.thermalDetail);

        // An unknown status derives the level from the temperature, in Celsius.
        service.applyThermalStatus(-1);
        assertTrue(service.thermalStatusUnknown);
        assertEquals("Unknown", service.thermalStatusName);
        // Lower bounds of each level: 29.9 gives level 1, 30 gives 2, 44 gives 3, and so on to
        // 115, which gives 7.
        float[] temps = {29.9f, 30f, 44f, 60f, 75f, 90f, 115f};
        for (int i = 0; i < temps.length; i++) {
            service.batteryTemp = temps[i];
            service.updateReadings();
            assertEquals(i + 1, service.thermalLevel);
        }
        // The unknown state shows the blank detail text.
        assertEquals(app.getString(R.string.notification_content_blank),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("°C."));

        // A real status whose level equals the derived one still ends the unknown state.
        service.applyThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN);
        assertFalse(service.thermalStatusUnknown);
        assertEquals("Shutdown", service.thermalStatusName);
    }

    @Test
    public void batteryReadingsReachNotificationAndWidgetRows() {
        prefs.edit().putBoolean("widget_content_battery", true).putBoolean("widget_content_battery_current_now", true).apply();
        MonitorService service = startWithWidget();
        // 415 tenths and -450000 µA.
        battery(415, 50, -450000);
        assertEquals("Temperature 41.5°C", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The widget rounds 41.5 up to "42°".
        assertEquals("42°", text(service, R.id.widget_temp));
        assertEquals("50%", text(service, R.id.widget_battery));
        // The widget drops the sign and the leading zero: -0.45 A shows as ".45A".
        assertEquals(".45A", text(service, R.id.widget_current));
        assertEquals(View.VISIBLE, service.overlayView.findViewById(R.id.widget_current).getVisibility());

        battery(415, 50, 2340000);
        // 2.34 A shows with one decimal, as "2.3A".
        assertEquals("2.3A", text(service, R.id.widget_current));
    }

    @Test
    public void periodicUpdateReadsChipsUntilTheServiceStops() throws Exception {
        // zone0 is not a chip match, so the cpu and gpu zones are found further down.
        zone("thermal_zone0", "battery", "30000");
        zone("thermal_zone1", "cpu-0", "45000");
        zone("thermal_zone2", "gpu", "50000");
        // With no Android temperature sensors, index 1 is the first chip choice, cpu.
        prefs.edit().putInt("temp_sensor", 1).apply();
        MonitorService service = start();
        assertEquals("cpu", service.tempSensorType);
        // The chip is read when the service starts, before any periodic run.
        assertEquals(45f, service.currentTemp, 0f);

        zone("thermal_zone1", "cpu-0", "48000");
        // Advancing looper time lets the periodic task run and read the new zone value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(48f, service.cpuTemp, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // (48 - 45) × 1000 / 3000 ms gives 1 degree per second, which also becomes the stored
        // maximum.
        assertEquals(1f, service.tempChangeRate, 1e-3);
        assertEquals(1f, prefs.getFloat("headroom_change_speed_max", 0f), 1e-3);

        // After destroy no further run happens, so a new zone value never reaches cpuTemp.
        controller.destroy();
        zone("thermal_zone1", "cpu-0", "60000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(48f, service.cpuTemp, 0f);
    }

    @Test
    public void thermalZoneReading() throws Exception {
        // The temporary folder has no zones, so the result is null.
        assertNull(ThermalSensors.getCpuTemperature());
        // The gpu zone comes first but can't be parsed, so a gpu lookup skips it and finds nothing
        // else.
        zone("thermal_zone0", "gpu0", "not a number");
        zone("thermal_zone1", "CPU-big", "51500");
        zone("thermal_zone2", "cpu-little", "40000");
        // "CPU-big" matches despite its case and comes before zone2, so 51500 gives 51.5.
        assertEquals(51.5f, ThermalSensors.getCpuTemperature(), 0f);
        assertNull(ThermalSensors.getChipTemperature("gpu"));
        // A missing root makes listFiles return null, and the result is null.
        ThermalSensors.zonesDir = new File(zones.getRoot(), "missing");
        assertNull(ThermalSensors.getCpuTemperature());
    }

    @Test
    public void temperatureSourceFromASensor() {
        Sensor ambient = sensor(Sensor.TYPE_AMBIENT_TEMPERATURE, "Ambient");
        // Index 1 picks the only temperature sensor.
        prefs.edit().putInt("temp_sensor", 1).apply();
        MonitorService service = start();
        battery(300, 50, 0);
        // Until the sensor sends an event, the temperature follows the battery: 300 tenths gives
        // 30.
        assertEquals(30f, service.currentTemp, 0f);

        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(ambient, new float[] {36.6f}).build());
        // The event only stores the value, so a refresh is needed before the title shows 36.6.
        service.updateReadings();
        assertEquals("Temperature 36.6°C", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void sensorIndexMapsToFilteredSortedSensorsThenChips() throws Exception {
        zone("thermal_zone0", "cpu", "40000");
        zone("thermal_zone1", "gpu", "40000");
        Sensor b = sensor(Sensor.TYPE_AMBIENT_TEMPERATURE, "b-ambient");
        // The accelerometer fails the filter, and sorting by name puts a before b even though b
        // was added first.
        sensor(Sensor.TYPE_ACCELEROMETER, "accelerometer");
        Sensor a = sensor(Sensor.TYPE_AMBIENT_TEMPERATURE, "a-ambient");
        MonitorService service = start();
        // The default index 0 is the battery.
        assertEquals("battery", service.tempSensorType);

        // Past the end (5) the last choice stays.
        Object[][] expected = {{1, a, "sensor"}, {2, b, "sensor"}, {4, null, "gpu"}, {3, null, "cpu"}, {5, null, "cpu"}};
        for (Object[] row : expected) {
            prefs.edit().putInt("temp_sensor", (Integer) row[0]).apply();
            service.updateTempSensor();
            assertEquals(row[1], service.tempSensor);
            assertEquals(row[2], prefs.getString("temp_sensor_type", null));
        }
        // Only the chosen sensor is listened to.
        prefs.edit().putInt("temp_sensor", 2).apply();
        service.updateTempSensor();
        // The listener is moved to the chosen sensor, and the other sensor gets none.
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).hasListener(service.tempSensorListener, b));
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(service.tempSensorListener, a));
    }

    @Test
    public void widgetDragSavesThePlaceAndSnapsToTheNearerEdge() {
        MonitorService service = startWithWidget();
        View widget = service.overlayView;
        int width = service.displayMetrics.widthPixels;
        // With no saved place the widget starts at the right edge, x W-1.
        assertEquals(width - 1, service.overlayParams.x);
        assertFalse(service.overlayOnLeft);

        long now = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width - 10, 100, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, 150, 0));
        // W-1 + 20 - (W-10) = 29.
        assertEquals(29, ((WindowManager.LayoutParams) widget.getLayoutParams()).x);
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 150, 0));
        assertEquals(29f / width, prefs.getFloat("overlay_x", 1f), 1e-6);
        int height = service.displayMetrics.heightPixels;
        // The default y is 15% of the height; the move adds 50 pixels, and the stored value is
        // that sum divided by the height.
        assertEquals((Math.round(0.15f * height) + 50f) / height, prefs.getFloat("overlay_y", 0f), 1e-6);
        // x 29 is in the left half, so the release snaps the widget to the left edge, x 0.
        assertEquals(0, service.overlayParams.x);
        assertTrue(service.overlayOnLeft);
        // Snapping updates the one window; no second widget is added.
        assertEquals(List.of(service.overlayView), windows());

        // Rotation rebuilds the widget.
        widget = service.overlayView;
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        // A configuration change builds a new widget view.
        assertNotSame(widget, service.overlayView);
        // The old view is removed, so only the new one is attached.
        assertEquals(List.of(service.overlayView), windows());
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void widgetWarningTintAndFlash() {
        // Flash on, with a warning at 40 degrees.
        prefs.edit().putBoolean("widget_flash", true).putInt("widget_temp_warning", 40).apply();
        MonitorService service = startWithWidget();
        ImageView background = service.overlayView.findViewById(R.id.widget_container);
        // The listener runs at once; the flash ends 100 ms later.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        // The listener runs as soon as the status is set, so the tint is white before the looper
        // moves.
        assertEquals(Color.WHITE, background.getImageTintList().getDefaultColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms the flash has ended and the tint is back to black.
        assertEquals(Color.BLACK, background.getImageTintList().getDefaultColor());

        battery(405, 50, 0);
        // 40.5 degrees is over the 40 warning, so the background takes the warning tint.
        assertEquals(app.getColor(R.color.widget_warning_tint), background.getImageTintList().getDefaultColor());
        assertEquals(1f, service.overlayView.getAlpha(), 0f);
    }

    @Test
    public void textIconThrottlingDots() {
        MonitorService service = start();
        // Measured first with the dots off, as the baseline width.
        int narrow = bitmap(service.buildTextIcon("9°")).getWidth();
        prefs.edit().putBoolean("notification_throttling_indicator", true).apply();
        // A two-character temperature is measured as if wrapped in dots.
        assertTrue(bitmap(service.buildTextIcon("9°")).getWidth() > narrow);

        // Level 7 lights all six dots, and level 2 lights only the first, so the count is the
        // level minus one.
        service.thermalLevel = 7;
        Bitmap allDots = bitmap(service.buildTextIcon("41°"));
        service.thermalLevel = 2;
        Bitmap oneDot = bitmap(service.buildTextIcon("41°"));
        // The dots are checked two pixels above the bottom, in the middle of each of six equal
        // slots.
        int y = allDots.getHeight() - 2;
        float slot = allDots.getWidth() / 6f;
        for (int i = 0; i < 6; i++) {
            int x = Math.round(slot / 2 + i * slot);
            assertTrue(Color.alpha(allDots.getPixel(x, y)) > 0);
            assertEquals(i == 0, Color.alpha(oneDot.getPixel(x, y)) > 0);
        }
    }

    private Bitmap bitmap(Icon icon) {
        return ((BitmapDrawable) icon.loadDrawable(app)).getBitmap();
    }

    @Test
    public void speechOnStatusAndTemperatureChanges() {
        // The screen is set interactive before any speech is expected.
        shadowOf(power).setIsInteractive(true);
        prefs.edit().putBoolean("speak_on_temperature_change", true).apply();
        start();
        // The first status only sets the level and is not spoken.
        thermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        thermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals("Thermal status Severe", spoken());

        battery(364, 50, 0);
        // 36.4 rounds to 36 and 37.6 rounds to 38, so the change is spoken as a whole number.
        battery(376, 50, 0);
        assertEquals("Temperature 38 degrees", spoken());
    }

    /** The engine reports that it is ready, then the text is spoken. */
    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calling the init listener with SUCCESS makes it speak its text; the last spoken text is
        // then read back from the shadow.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }
}
