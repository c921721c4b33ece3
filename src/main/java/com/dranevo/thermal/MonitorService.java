/*
 * Runs as a foreground service that gathers a temperature (a chosen hardware sensor, the CPU or
 * GPU chip value, or the battery), the platform thermal status and battery data, and shows them in
 * an ongoing notification, an optional floating overlay window, spoken announcements and an open
 * LaunchActivity. onCreate wires everything in a fixed order: preferences, channel and text paint
 * before the first notification, chip probes before sensor selection, sensor selection before the
 * overlay is built. The listeners, battery receiver and update task are all handed this service.
 * updateReadings turns the shared public fields into currentTemp, displayTemp and thermalLevel,
 * then reposts notification 1 and refreshes the overlay and activity. applyThermalStatus only sets
 * the status fields, so its result shows up on the next updateReadings.
 */
package com.dranevo.thermal;

import tasks.UpdateTask;

import notification.NotificationHelper;

import foreground.ForegroundHelper;

import sensors.ThermalSensors;

import helpers.ConfigUiHolder;
import helpers.SensorFilter;
import helpers.BatteryReceiver;
import helpers.FlashRunnable;
import helpers.OverlayParamsHelper;
import helpers.CollatorComparator;
import helpers.SpeechInitListener;
import helpers.ThermalStatusListener;
import helpers.NonClickableTouchListener;
import helpers.ClickableTouchListener;
import helpers.TempSensorListener;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class MonitorService extends Service {

	private static final String TAG = "MonitorService";

	/**
	 * When non-null, updateReadings pushes the title, detail and level into this holder's
	 * activity; it is read once into a local there.
	 */
	public static ConfigUiHolder configUi;
	/**
	 * Boolean rather than boolean so it is null before onCreate probes; every check uses
	 * Boolean.TRUE.equals, so null counts as not exposed.
	 */
	public static Boolean cpuSensorExposed;
	public static Boolean gpuSensorExposed;

	/**
	 * 0 means no known status; otherwise 1 to 7 from a status (status + 1) or from the temperature
	 * bands in updateReadings. It picks the notification icon, the overlay image level and the
	 * number of indicator dots.
	 */
	public int thermalLevel = 0;
	/**
	 * Compared with thermalLevel in updateReadings so the overlay flashes once per level change.
	 */
	public int previousLevel = 0;
	public boolean thermalStatusUnknown = false;
	public String thermalStatusName;
	public String thermalDetail;
	public Float sensorTemp;
	public Float batteryTemp;
	public Float cpuTemp;
	public Float gpuTemp;
	public float batteryLevel = 0f;
	public float currentNow;
	/**
	 * Negative means no headroom value; refreshWidget tilts the trend arrow only when this is at
	 * least 0.
	 */
	public float headroom = -1f;
	public long lastUpdate;
	public float lastReading;
	/**
	 * Always Celsius whatever the unit setting; 0 is read by updateReadings as no earlier reading
	 * when deciding whether to speak.
	 */
	public float currentTemp = 0f;
	/**
	 * currentTemp in the user's unit, rounded to one decimal.
	 */
	public float displayTemp = 0f;
	public float lastDisplayTemp;
	public boolean overlayOnLeft = true;
	public float tempChangeRate;
	public String tempSensorType;

	/**
	 * Posted to the main handler in onCreate and removed in onDestroy.
	 */
	public final UpdateTask updateTask = new UpdateTask(3, this);

	public DisplayMetrics displayMetrics;
	public WindowManager windowManager;
	public View overlayView;
	public WindowManager.LayoutParams overlayParams;
	/**
	 * Final so the same instance that is registered in onCreate is the one unregistered in
	 * onDestroy.
	 */
	public final BatteryReceiver batteryReceiver = new BatteryReceiver(this);
	public ThermalStatusListener thermalListener;
	public Paint textPaint;
	public NotificationManager notificationManager;
	public String notificationTitle;

	public TextToSpeech tts;

	public PowerManager powerManager;
	public Handler handler;
	public SensorManager sensorManager;
	public Sensor tempSensor;
	/**
	 * Final so updateTempSensor and onDestroy always unregister the same instance they registered.
	 */
	public final TempSensorListener tempSensorListener = new TempSensorListener(this);
	public SharedPreferences prefs;


	/**
	 * Example: 40 °C gives 40 × 1.8 + 32 = 104 °F.
	 */
	public static float toFahrenheit(final float temp) {
		return temp * 1.8f + 32f;
	}

	/**
	 * Callers never see a failure: on S and later a refused foreground start is logged, and the
	 * outer catch swallows any other exception.
	 */
	public static void startMonitor(final Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				try {
					context.startForegroundService(
							new Intent(context, MonitorService.class));
				} catch (ForegroundServiceStartNotAllowedException e) {
					Log.w(TAG, "The service is restricted from becoming foreground service due to background restriction");
				}
			} else {
				context.startForegroundService(
						new Intent(context, MonitorService.class));
			}
		} catch (Exception ignored) {
		}
	}


	/**
	 * Preference 0 selects the battery. A value n > 0 indexes a combined list: the filtered,
	 * sorted sensors, then a CPU slot, then a GPU slot. With 3 sensors, n = 4 gives index 3 ==
	 * size, which is cpu if exposed, else gpu if exposed; n = 5 gives size + 1, which is gpu. When
	 * no branch matches, tempSensor and tempSensorType keep their earlier values.
	 */
	public final void updateTempSensor() {
		final int sensorIndex = prefs.getInt("temp_sensor", 0);

		if (sensorIndex > 0) {
			List<Sensor> tempSensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
					.stream().filter(new SensorFilter()).collect(Collectors.toList());

			// The saved index refers to positions in this sorted list, so changing the filter or
			// the comparator changes which sensor a stored index selects.
			final Collator unicodeCollator = Collator.getInstance();
			unicodeCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			tempSensors = tempSensors.stream().sorted(new CollatorComparator(unicodeCollator)).collect(Collectors.toList());

			final int tempSensorIndex = sensorIndex - 1;

			if (tempSensorIndex < tempSensors.size()) {
				tempSensor = tempSensors.get(tempSensorIndex);
				tempSensorType = "sensor";
			} else if (tempSensorIndex == tempSensors.size() && Boolean.TRUE.equals(cpuSensorExposed)) {
				tempSensor = null;
				tempSensorType = "cpu";
			} else if ((tempSensorIndex == tempSensors.size() && Boolean.TRUE.equals(gpuSensorExposed))
					|| (tempSensorIndex == tempSensors.size() + 1 && Boolean.TRUE.equals(gpuSensorExposed))) {
				tempSensor = null;
				tempSensorType = "gpu";
			}
		} else {
			tempSensor = null;
			tempSensorType = "battery";
		}

		// Only the chosen sensor is listened to; its readings land in sensorTemp.
		sensorManager.unregisterListener(tempSensorListener);
		// Only a hardware sensor is registered; the cpu, gpu and battery types leave tempSensor
		// null and updateReadings takes their values from the fields instead.
		if (tempSensor != null)
			sensorManager.registerListener(tempSensorListener, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);

		// The resolved type is stored so the choice can be read back from preferences.
		prefs.edit().putString("temp_sensor_type", tempSensorType).apply();
	}

	/**
	 * Builds the notification from the current fields and preferences; it is called for the
	 * foreground start and again on every updateReadings. The stop action targets this service and
	 * is handled in onStartCommand. Both service PendingIntents use request code 0 but differ by
	 * action, so Android keeps them distinct.
	 */
	public final Notification buildNotification() {
		final Notification.Action stopAction = new Notification.Action.Builder(
				null, getString(R.string.notification_action_disable),
				PendingIntent.getService(
						this,
						0,
						new Intent(this, getClass())
								.setAction(
										"com.dranevo.shoot.action.STOP_SELF"),
						PendingIntent.FLAG_IMMUTABLE
				)
		).build();

		Notification.Builder notificationBuilder;
		// The show/hide action is offered only when overlay permission is granted; its label
		// reflects the current overlay_status, so it flips after a toggle once updateReadings
		// rebuilds the notification.
		if (Settings.canDrawOverlays(this)) {
			notificationBuilder = new Notification.Builder(this, "thermal_status")
					.setStyle(new Notification.DecoratedCustomViewStyle())
					.setActions(
							stopAction,
							new Notification.Action.Builder(
									null,
									getString(prefs.getBoolean("overlay_status", false)
											? R.string.notification_action_hide
											: R.string.notification_action_show),
									PendingIntent.getService(
											this,
											0,
											new Intent(this, getClass())
													.setAction(
															"com.dranevo.shoot.action.TOGGLE_WIDGET"),
											PendingIntent.FLAG_IMMUTABLE
									)
							)
									.build()
					);
		} else {
			notificationBuilder = new Notification.Builder(this, "thermal_status")
					.setStyle(new Notification.DecoratedCustomViewStyle())
					.setActions(stopAction);
		}

		// Extra builder setup runs only on S and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			NotificationHelper.configureBuilder(notificationBuilder);
		}

		notificationBuilder
				.setAutoCancel(false)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.setShowWhen(false)
				.setCategory(Notification.CATEGORY_STATUS)
				.setVisibility(Notification.VISIBILITY_SECRET)
				.setOnlyAlertOnce(true)
				.setColor(getColor(2130903089));

		// The title comes from updateReadings and is left unset while empty.
		if (!TextUtils.isEmpty(notificationTitle))
			notificationBuilder.setContentTitle(notificationTitle);

		// The blank text is shown while the status is unknown or no detail has been set yet.
		notificationBuilder.setContentText(thermalStatusUnknown || TextUtils.isEmpty(thermalDetail) ? getString(R.string.notification_content_blank) : thermalDetail);

		// Draws the temperature as the small icon. With decimals, 41.26 becomes round(412.6) / 10
		// = 41.3, giving "41.3"; without them it gives "41°".
		if (prefs.getBoolean("notification_icon_temp", false)) {
			if (prefs.getBoolean("notification_temp_decimal", false))
				notificationBuilder.setSmallIcon(buildTextIcon(String.valueOf(Math.round(displayTemp * 10f) / 10f)));
			else
				notificationBuilder.setSmallIcon(buildTextIcon(Math.round(displayTemp) + "\u00B0"));
		} else {
			// Levels 1 to 7 each have their own drawable; 0 and any other value fall back to the
			// level-0 icon.
			switch (thermalLevel) {
				case 1 -> notificationBuilder.setSmallIcon(R.drawable.mts_level1);
				case 2 -> notificationBuilder.setSmallIcon(R.drawable.mts_level2);
				case 3 -> notificationBuilder.setSmallIcon(R.drawable.mts_level3);
				case 4 -> notificationBuilder.setSmallIcon(R.drawable.mts_level4);
				case 5 -> notificationBuilder.setSmallIcon(R.drawable.mts_level5);
				case 6 -> notificationBuilder.setSmallIcon(R.drawable.mts_level6);
				case 7 -> notificationBuilder.setSmallIcon(R.drawable.mts_level7);
				default -> notificationBuilder.setSmallIcon(R.drawable.mts_level0);
			}
		}

		return notificationBuilder.build();
	}

	/**
	 * Rebuilding the overlay re-reads the real display size, so the edge snapping in updateOverlay
	 * follows a rotation; updateReadings then refreshes the notification and the widget text.
	 */
	@Override
	public final void onConfigurationChanged(
			final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOverlay();
		updateReadings();
	}

	/**
	 * Binding is not offered; the service is only started, and any bind attempt throws.
	 */
	@Override
	public final IBinder onBind(final Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * The order matters. prefs and textPaint must exist before buildNotification, which reads
	 * preferences and may draw a text icon. The chip probes must run before updateTempSensor,
	 * whose cpu and gpu slots depend on the exposed flags. updateTempSensor must run before
	 * updateOverlay, which hides the row matching tempSensorType.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();

		Log.i(TAG, "Starting monitor service");

		handler = new Handler(getMainLooper());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Cleared on each start, so refreshWidget keeps the trend arrow level until this key is
		// written again.
		prefs.edit().remove("headroom_change_speed_max").apply();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		displayMetrics = new DisplayMetrics();
		// Real metrics include the system bars; textPaint size and icon padding scale by this
		// density.
		windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

		notificationManager = getSystemService(NotificationManager.class);
		// The channel id must match the "thermal_status" id used by both builders in
		// buildNotification; lights and vibration are off.
		final NotificationChannel notificationChannel = new NotificationChannel(
				"thermal_status", getString(R.string.notification_channel_name),
				NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.setDescription(
				getString(R.string.notification_channel_description));
		notificationChannel.enableLights(false);
		notificationChannel.enableVibration(false);
		notificationManager.createNotificationChannel(notificationChannel);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		// Scaled to the screen; at density 3 the text is 99 px.
		textPaint.setTextSize(33 * displayMetrics.density);
		textPaint.setFakeBoldText(true);
		textPaint.setTextScaleX(0.75f);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// On UPSIDE_DOWN_CAKE and later the start goes through ForegroundHelper, and a refused
		// start is logged rather than thrown. Earlier versions use notification id 1, the same id
		// updateReadings later notifies with.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			try {
				ForegroundHelper.start(this, buildNotification());
			} catch (ForegroundServiceStartNotAllowedException e) {
				Log.w(TAG, "The service is restricted from becoming foreground service due to background restriction");
			}
		} else  {
			startForeground(1, buildNotification());
		}

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Without this listener (before Q), thermalLevel always comes from the temperature bands
		// in updateReadings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			thermalListener = new ThermalStatusListener(this);
			powerManager.addThermalStatusListener(thermalListener);
		} else {
			Log.i(TAG, "Thermal status reporting is not supported on this device");
		}

		// In this class the CPU and GPU exposure flags are assigned only here, once per service
		// start.
		cpuTemp = ThermalSensors.getCpuTemperature();
		cpuSensorExposed = cpuTemp != null;

		gpuTemp = ThermalSensors.getChipTemperature("gpu");
		gpuSensorExposed = gpuTemp != null;

		Log.i(TAG, "Exposed chip temperature sensors: cpu=" + (Boolean.TRUE.equals(cpuSensorExposed) ? cpuTemp + "\u00B0C" : "n/a") + ", gpu=" + (Boolean.TRUE.equals(gpuSensorExposed) ? gpuTemp + "\u00B0C" : "n/a"));

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		updateTempSensor();

		// The handler runs on the main looper, so the update task shares the thread with the view
		// work here.
		handler.post(updateTask);

		// ACTION_BATTERY_CHANGED is sticky, so registering also delivers the latest battery state.
		registerReceiver(
				batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		updateOverlay();
		updateReadings();
	}

	/**
	 * Each registration from onCreate is undone. The listener and receiver removals catch
	 * IllegalArgumentException, so teardown still completes when one was never registered.
	 */
	@Override
	public final void onDestroy() {
		Log.i(TAG, "Stopping monitor service");

		if (overlayView != null) {
			windowManager.removeView(overlayView);
			overlayView = null;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalListener != null) {
			try {
				powerManager.removeThermalStatusListener(thermalListener);
			} catch (final IllegalArgumentException ignored) {
			}
		}

		handler.removeCallbacks(updateTask);
		sensorManager.unregisterListener(tempSensorListener);

		try {
			unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException ignored) {
		}

		// Passing true also removes the ongoing notification.
		stopForeground(true);

		super.onDestroy();
	}

	@Override
	public final int onStartCommand(final Intent intent, final int flags,
									final int startId) {
		// The stop action also starts LaunchActivity with its stop action so it can close as well,
		// then stops the service.
		if (intent != null && "com.dranevo.shoot.action.STOP_SELF"
				.equals(intent.getAction())) {
			Log.i(TAG,
					"Received stop action from user, requesting that the activity stops as well");
			startActivity(
					new Intent(this, LaunchActivity.class)
							.setAction("com.dranevo.intent.action.STOP_SELF")
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			);
			stopSelf();
		} else if (intent != null && "com.dranevo.shoot.action.TOGGLE_WIDGET"
				.equals(intent.getAction())) {
			// Flips the stored overlay flag and rebuilds the overlay; updateReadings then reposts
			// the notification with the opposite show/hide label.
			prefs.edit()
					.putBoolean(
							"overlay_status",
							!prefs.getBoolean("overlay_status", false)
					).apply();
			updateOverlay();
			updateReadings();
		} else {
			// Any other start, including a plain start from startMonitor, re-selects the sensor
			// and rebuilds the overlay, so changed preferences take effect.
			updateTempSensor();
			updateOverlay();
			updateReadings();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Renders text into a square bitmap icon. The square side is max(text width, height) + 4 dp;
	 * at density 3 with text 120 × 70 px that is 132 px. With the dot indicator on and no
	 * decimals, a two-character text such as "9°" is measured as ".9°." to widen the square, but
	 * only the original text is drawn.
	 */
	public final Icon buildTextIcon(final String temp) {
		final Rect bounds = new Rect();
		textPaint.getTextBounds(temp, 0, temp.length(), bounds);

		if (prefs.getBoolean("notification_throttling_indicator", false)
				&& !prefs.getBoolean("notification_temp_decimal", false)) {
			String tempIndicator = temp;
			if (tempIndicator.length() == 2)
				tempIndicator = "." + temp + ".";

			textPaint.getTextBounds(tempIndicator, 0, tempIndicator.length(), bounds);
		}

		final int textWidth = bounds.width(), textHeight = bounds.height();

		final Bitmap textIcon = Bitmap.createBitmap(
				Math.max(textWidth, textHeight) + Math.round(4 * displayMetrics.density),
				Math.max(textWidth, textHeight) + Math.round(4 * displayMetrics.density),
				Bitmap.Config.ARGB_8888
		);
		final Canvas textIconCanvas = new Canvas(textIcon);
		// drawText takes a baseline, so half the text height is added to the vertical centre (less
		// 1 dp) to centre the glyphs in the square.
		textIconCanvas.drawText(
				temp,
				textIcon.getWidth() / 2f,
				textIcon.getHeight() / 2f + textHeight / 2f - 1 * displayMetrics.density,
				textPaint
		);

		if (prefs.getBoolean("notification_throttling_indicator", false)) {
			// The width is split into six slots along the bottom edge. For a 132 px icon each slot
			// is 22 px and the radius is 8 px, so level 4 draws dots centred at 11, 33 and 55.
			// Levels 0 and 1 draw none.
			final float slotWidth = textIconCanvas.getWidth() / 6f;
			final float radius = slotWidth / 2.75f;
			// Falls through on purpose: each level also draws the dots of all lower levels
			switch (thermalLevel) {
				case 7:
					textIconCanvas.drawCircle(slotWidth / 2f + 5 * slotWidth, textIconCanvas.getHeight() - radius, radius, textPaint);
				case 6:
					textIconCanvas.drawCircle(slotWidth / 2f + 4 * slotWidth, textIconCanvas.getHeight() - radius, radius, textPaint);
				case 5:
					textIconCanvas.drawCircle(slotWidth / 2f + 3 * slotWidth, textIconCanvas.getHeight() - radius, radius, textPaint);
				case 4:
					textIconCanvas.drawCircle(slotWidth / 2f + 2 * slotWidth, textIconCanvas.getHeight() - radius, radius, textPaint);
				case 3:
					textIconCanvas.drawCircle(slotWidth / 2f + 1 * slotWidth, textIconCanvas.getHeight() - radius, radius, textPaint);
				case 2:
					textIconCanvas.drawCircle(slotWidth / 2f, textIconCanvas.getHeight() - radius, radius, textPaint);
			}
		}

		return Icon.createWithBitmap(textIcon);
	}

	/**
	 * The old view is always removed first, so repeated calls never stack windows. The method
	 * returns with no overlay when it is switched off or permission is missing.
	 */
	public final void updateOverlay() {
		if (overlayView != null) {
			windowManager.removeView(overlayView);
			overlayView = null;
		}

		if (!prefs.getBoolean("overlay_status", false)
				|| !Settings.canDrawOverlays(this)) return;

		overlayView = LayoutInflater.from(this).inflate(R.layout.widget, null);

		overlayView.setAlpha(prefs.getFloat("overlay_opacity", 0.8f));

		overlayView.findViewById(R.id.widget_thermal).setVisibility(prefs.getBoolean("widget_content_icon", true) ? View.VISIBLE : View.GONE);
		overlayView.findViewById(R.id.widget_temp).setVisibility(prefs.getBoolean("widget_content_temp", true) ? View.VISIBLE : View.GONE);
		// The battery, CPU and GPU temperature rows stay hidden when that source is already the
		// main temperature shown in widget_temp.
		overlayView.findViewById(R.id.widget_temp_battery).setVisibility(prefs.getBoolean("widget_content_temp_battery", false) && !"battery".equals(tempSensorType) ? View.VISIBLE : View.GONE);
		overlayView.findViewById(R.id.widget_temp_cpu).setVisibility(prefs.getBoolean("widget_content_temp_cpu", false) && !"cpu".equals(tempSensorType) ? View.VISIBLE : View.GONE);
		overlayView.findViewById(R.id.widget_temp_gpu).setVisibility(prefs.getBoolean("widget_content_temp_gpu", false) && !"gpu".equals(tempSensorType) ? View.VISIBLE : View.GONE);
		overlayView.findViewById(R.id.widget_battery).setVisibility(prefs.getBoolean("widget_content_battery", false) ? View.VISIBLE : View.GONE);
		overlayView.findViewById(R.id.widget_current).setVisibility(prefs.getBoolean("widget_content_battery_current_now", false) ? View.VISIBLE : View.GONE);
		overlayView.findViewById(R.id.widget_headroom).setVisibility(prefs.getBoolean("widget_content_thermal_trend", false) ? View.VISIBLE : View.GONE);

		// Example: a 60 px maximum at overlay_size 0.5 gives 30 px items, and the text rows are
		// 0.8 of that, 24 px.
		final float iconSizeMax = getResources().getDimensionPixelSize(R.dimen.widget_icon_size_max);
		final int iconSizeActual = Math.round(iconSizeMax * prefs.getFloat("overlay_size", 1f));
		overlayView.findViewById(R.id.widget_thermal).getLayoutParams().height
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_thermal).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_temp).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_temp).getLayoutParams().height
				= Math.round(iconSizeActual * 0.8f);
		overlayView.findViewById(R.id.widget_temp_battery).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_temp_battery).getLayoutParams().height
				= Math.round(iconSizeActual * 0.8f);
		overlayView.findViewById(R.id.widget_temp_cpu).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_temp_cpu).getLayoutParams().height
				= Math.round(iconSizeActual * 0.8f);
		overlayView.findViewById(R.id.widget_temp_gpu).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_temp_gpu).getLayoutParams().height
				= Math.round(iconSizeActual * 0.8f);
		overlayView.findViewById(R.id.widget_battery).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_battery).getLayoutParams().height
				= Math.round(iconSizeActual * 0.8f);
		overlayView.findViewById(R.id.widget_current).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_current).getLayoutParams().height
				= Math.round(iconSizeActual * 0.8f);
		overlayView.findViewById(R.id.widget_headroom).getLayoutParams().width
				= iconSizeActual;
		overlayView.findViewById(R.id.widget_headroom).getLayoutParams().height
				= Math.round(iconSizeActual * 0.8f);

		// When not clickable, FLAG_NOT_TOUCHABLE lets touches pass through to apps below; the
		// window is never focusable, so it does not take keyboard focus.
		overlayParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				(prefs.getBoolean("overlay_clickable", true)
						? 0
						: WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		overlayParams.gravity = Gravity.TOP | Gravity.START;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			OverlayParamsHelper.configureParams(overlayParams);

		// Metrics are re-read so the stored fractions map onto the current orientation.
		windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

		// overlay_x and overlay_y are fractions of the screen size. The view then snaps to an
		// edge: on a 1080 px wide screen the default x of 1080 is not below 540, so x becomes 1079
		// with the right-hand background.
		overlayParams.x
				= Math.round(prefs.getFloat(
				"overlay_x",
				1f)
				* displayMetrics.widthPixels);
		overlayParams.y = Math.round(prefs.getFloat("overlay_y", 0.15f) * displayMetrics.heightPixels);
		if (overlayParams.x < displayMetrics.widthPixels / 2) {
			overlayParams.x = 0;
			((ImageView) overlayView.findViewById(R.id.widget_container)).setImageResource(R.drawable.widget_background_left);
			// Records which edge was chosen.
			overlayOnLeft = true;
		} else {
			overlayParams.x = displayMetrics.widthPixels - 1;
			((ImageView) overlayView.findViewById(R.id.widget_container)).setImageResource(R.drawable.widget_background_right);
			overlayOnLeft = false;
		}

		// The view is added before the touch listener and refreshWidget run on it.
		windowManager.addView(overlayView, overlayParams);

		if (prefs.getBoolean("overlay_clickable", true))
			overlayView.setOnTouchListener(new ClickableTouchListener(this));
		else
			overlayView.setOnTouchListener(new NonClickableTouchListener());

		// No flash when the overlay is built.
		refreshWidget(false);
	}

	/**
	 * Fills the overlay from the current fields; it does nothing while no overlay is shown.
	 */
	public final void refreshWidget(final boolean flash) {
		if (overlayView == null) return;

		// The whole overlay is excluded from system edge gestures, so drags on it reach the
		// overlay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final ArrayList<Rect> exclusionRects = new ArrayList<>();
			exclusionRects.add(new Rect(
					0,
					0,
					overlayView.getWidth(),
					overlayView.getHeight()
			));
			overlayView.setSystemGestureExclusionRects(exclusionRects);
		}

		((ImageView) overlayView.findViewById(R.id.widget_thermal)).setImageLevel(thermalLevel);

		// Decimal mode shows displayTemp as is, such as "41.3"; otherwise it shows "41°".
		final boolean showTempAsDecimal = prefs.getBoolean("widget_temp_decimal", false);
		((TextView) overlayView.findViewById(R.id.widget_temp)).setText(showTempAsDecimal ? String.valueOf(displayTemp) : Math.round(displayTemp) + "\u00B0");

		final boolean celsius = prefs.getBoolean("temp_celsius", true);

		// Each extra reading is converted when Fahrenheit is set, then rounded to one decimal: CPU
		// 52.37 °C gives 126.266 °F, shown as 126.3.
		if (batteryTemp != null) {
			float batteryTempDisplay = batteryTemp;
			if (!celsius) {
				batteryTempDisplay = toFahrenheit(batteryTempDisplay);
			}
			batteryTempDisplay = Math.round(batteryTempDisplay * 10f) / 10f;
			((TextView) overlayView.findViewById(R.id.widget_temp_battery)).setText(showTempAsDecimal ? String.valueOf(batteryTempDisplay) : Math.round(batteryTempDisplay) + "\u00B0");
		}

		if (Boolean.TRUE.equals(cpuSensorExposed)) {
			float cpuTempDisplay = cpuTemp;
			if (!celsius) {
				cpuTempDisplay = toFahrenheit(cpuTempDisplay);
			}
			cpuTempDisplay = Math.round(cpuTempDisplay * 10f) / 10f;
			((TextView) overlayView.findViewById(R.id.widget_temp_cpu)).setText((showTempAsDecimal ? String.valueOf(cpuTempDisplay) : Math.round(cpuTempDisplay) + "\u00B0"));
		}

		if (Boolean.TRUE.equals(gpuSensorExposed)) {
			float gpuTempDisplay = gpuTemp;
			if (!celsius) {
				gpuTempDisplay = toFahrenheit(gpuTempDisplay);
			}
			gpuTempDisplay = Math.round(gpuTempDisplay * 10f) / 10f;
			((TextView) overlayView.findViewById(R.id.widget_temp_gpu)).setText((showTempAsDecimal ? String.valueOf(gpuTempDisplay) : Math.round(gpuTempDisplay) + "\u00B0"));
		}

		((TextView) overlayView.findViewById(R.id.widget_battery)).setText(
				Math.round(batteryLevel * 100) + "%");

		// Under 1 A the value uses two decimals with the first character dropped, so 0.45 shows
		// ".45A"; otherwise one decimal is used, so 1.23 shows "1.2A". The sign is dropped by abs.
		final float currentAbs = Math.abs(currentNow);
		if (currentAbs < 1) {
			((TextView) overlayView.findViewById(R.id.widget_current)).setText(
					String.format(Locale.getDefault(), "%.2f",
							currentAbs).substring(1) + "A");
		} else {
			((TextView) overlayView.findViewById(R.id.widget_current)).setText(
					String.format(Locale.getDefault(), "%.1f", currentAbs) + "A");
		}

		// Arrow angle = -90 × sign(rate) × min(|rate| / max, 1). With rate 0.5 and max 2 it is
		// -22.5°; with rate -3 and max 2 it is clamped to +90°. Without headroom or a positive max
		// it eases back to 0°.
		if (headroom >= 0f && prefs.getFloat("headroom_change_speed_max", 0f) > 0f) {
			overlayView.findViewById(R.id.widget_headroom).animate()
					.rotation(-90f * Math.signum(tempChangeRate)
							* Math.min(
							Math.abs(tempChangeRate)
									/ prefs.getFloat("headroom_change_speed_max", 1f), 1f
					)
					)
					.setDuration(800)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.start();
		} else {
			overlayView.findViewById(R.id.widget_headroom).animate()
					.rotation(0f)
					.setDuration(800)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.start();
		}


		// There are three looks: a flash (full opacity and a white background tint, undone by
		// FlashRunnable after 100 ms), a warning, and the normal colours. The warnings apply only
		// when their keys are set. The temperature warning compares against the rounded Celsius
		// currentTemp whatever the unit setting: threshold 45 with 44.6 °C rounds to 45 and
		// triggers.
		if (flash && prefs.getBoolean("widget_flash", false)) {
			overlayView.setAlpha(1f);
			((ImageView) overlayView.findViewById(R.id.widget_container)).setImageTintList(ColorStateList.valueOf(Color.WHITE));

			overlayView.postDelayed(new FlashRunnable(this), 100);
		} else if ((prefs.contains("widget_temp_warning")
				&& prefs.getInt("widget_temp_warning", 150)
				<= Math.round(currentTemp))
				|| (prefs.contains("widget_throttling_warning")
				&& prefs.getInt("widget_throttling_warning", 7)
				<= thermalLevel)
		) {
			overlayView.setAlpha(1f);
			((ImageView) overlayView.findViewById(R.id.widget_container)).setImageTintList(ColorStateList.valueOf(getColor(2130903305)));
			((ImageView) overlayView.findViewById(R.id.widget_thermal)).setImageTintList(ColorStateList.valueOf(Color.WHITE));
			((TextView) overlayView.findViewById(R.id.widget_temp)).setTextColor(Color.WHITE);
			((TextView) overlayView.findViewById(R.id.widget_temp_battery)).setTextColor(Color.WHITE);
			((TextView) overlayView.findViewById(R.id.widget_temp_cpu)).setTextColor(Color.WHITE);
			((TextView) overlayView.findViewById(R.id.widget_temp_gpu)).setTextColor(Color.WHITE);
			((TextView) overlayView.findViewById(R.id.widget_battery)).setTextColor(Color.WHITE);
			((TextView) overlayView.findViewById(R.id.widget_current)).setTextColor(Color.WHITE);
			((ImageView) overlayView.findViewById(R.id.widget_headroom)).setImageTintList(ColorStateList.valueOf(Color.WHITE));
		} else {
			// The background alpha is the opacity fraction × 255; 0.5 gives round(127.5) = 128.
			overlayView.setAlpha(prefs.getFloat("overlay_opacity", 0.8f));
			((ImageView) overlayView.findViewById(R.id.widget_container)).setImageTintList(ColorStateList.valueOf(prefs.getInt("widget_bg_color", Color.BLACK)).withAlpha(Math.round(prefs.getFloat("widget_bg_opacity", 1f) * 255)));
			((ImageView) overlayView.findViewById(R.id.widget_thermal)).setImageTintList(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
			((TextView) overlayView.findViewById(R.id.widget_temp)).setTextColor(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
			((TextView) overlayView.findViewById(R.id.widget_temp_battery)).setTextColor(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
			((TextView) overlayView.findViewById(R.id.widget_temp_cpu)).setTextColor(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
			((TextView) overlayView.findViewById(R.id.widget_temp_gpu)).setTextColor(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
			((TextView) overlayView.findViewById(R.id.widget_battery)).setTextColor(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
			((TextView) overlayView.findViewById(R.id.widget_current)).setTextColor(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
			((ImageView) overlayView.findViewById(R.id.widget_headroom)).setImageTintList(ColorStateList.valueOf(prefs.getInt("widget_fg_color", Color.WHITE)));
		}
	}

	/**
	 * The central refresh; it must run after any field change for the notification, overlay and
	 * activity to show that change.
	 */
	public final void updateReadings() {
		final long initTime = SystemClock.elapsedRealtime();

		notificationTitle = thermalStatusUnknown ? null : thermalStatusName;

		// Captured before currentTemp is overwritten below: the previous Celsius reading.
		final float previousTemp = currentTemp;
		// Source order: hardware sensor if it has a reading, then cpu or gpu, which keep the old
		// value when theirs is null, then battery. Until the first sensor event arrives, a
		// hardware-sensor choice falls through to the battery temperature.
		if (tempSensor != null && sensorTemp != null) {
			currentTemp = sensorTemp;
		} else if ("cpu".equals(tempSensorType)) {
			if (cpuTemp != null)
				currentTemp = cpuTemp;
		} else if ("gpu".equals(tempSensorType)) {
			if (gpuTemp != null)
				currentTemp = gpuTemp;
		} else if (batteryTemp != null) {
			currentTemp = batteryTemp;
		}

		final boolean celsius = prefs.getBoolean("temp_celsius", true);

		float currentTempDisplay = currentTemp;
		if (!celsius) {
			currentTempDisplay = toFahrenheit(currentTempDisplay);
		}
		// Example: 36.84 °C in Fahrenheit is 98.312, and round(983.12) / 10 gives 98.3.
		displayTemp = Math.round(currentTempDisplay * 10f) / 10f;


		// Speaks only when the whole-degree Celsius value changes after a first reading and the
		// screen is interactive: 41.4 to 41.6 rounds 41 to 42 and speaks. Each announcement
		// creates a new TextToSpeech with the text passed to its init listener.
		if (prefs.getBoolean("speak_on_temperature_change", false)
				&& previousTemp != 0f
				&& Math.round(currentTemp) != Math.round(previousTemp)) {
			final String speech = getString(R.string.temperature_change_speech, String.valueOf(Math.round(displayTemp)));

			if (powerManager != null && powerManager.isInteractive())
				tts = new TextToSpeech(this, new SpeechInitListener(this, speech));
		}


		// The title becomes either "<status> | <temp>" or the thermal label, a space and the
		// temperature; a trailing period marks an unknown status.
		notificationTitle = (TextUtils.isEmpty(notificationTitle)
				? getString(R.string.thermal_label) + " "
				: notificationTitle + " | ")
				+ getString(celsius ? R.string.notification_content_celsius : R.string.notification_content_fahrenheit, displayTemp)
				+ (thermalStatusUnknown ? "." : "");


		// Without a reported thermal status, derive the level from the temperature
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || thermalStatusUnknown) {
			// Example bands: 29.9 gives 1, 50 gives 3 and 115 gives 7. This path never yields 0.
			if (currentTemp < 30f)
				thermalLevel = 1;
			else if (currentTemp < 44f)
				thermalLevel = 2;
			else if (currentTemp < 60f)
				thermalLevel = 3;
			else if (currentTemp < 75f)
				thermalLevel = 4;
			else if (currentTemp < 90f)
				thermalLevel = 5;
			else if (currentTemp < 115f)
				thermalLevel = 6;
			else
				thermalLevel = 7;
		}


		// The same id as the foreground notification, so the posted notification is replaced
		// rather than added.
		notificationManager.notify(1, buildNotification());

		// previousLevel is updated only after the comparison, so each level change flashes once.
		refreshWidget(thermalLevel != previousLevel);
		previousLevel = thermalLevel;

		// Read once into a local, so the null check and the uses see the same holder.
		final ConfigUiHolder ui = configUi;
		if (ui != null) {
			final LaunchActivity activity = ui.activity;
			// Skipped once the activity is finishing, so a closing activity's views are not
			// touched.
			if (!activity.isFinishing()) {
				if (!TextUtils.isEmpty(notificationTitle))
					((TextView) activity.findViewById(2131099768)).setText(notificationTitle);
				if (!TextUtils.isEmpty(thermalDetail))
					((TextView) activity.findViewById(2131099767)).setText(thermalDetail);
				((ImageView) activity.findViewById(2131099766)).setImageLevel(thermalLevel);
				activity.refreshViews();
			}
		}

		Log.d(TAG, "User interface updated in "
				+ (SystemClock.elapsedRealtime() - initTime) + " ms");
	}

	/**
	 * Maps a status to level status + 1; a status of -1 gives level 0, which marks it unknown.
	 * Example: status 2 while thermalLevel is 3 and the status is known changes nothing. Status -1
	 * while at level 2 sets level 0, the default texts, and unknown. Announcements are skipped for
	 * the first known status, and speak_on_thermal_change defaults to on. The method does not
	 * refresh the notification or overlay itself.
	 */
	public final void applyThermalStatus(int status) {
		final boolean firstStatus = status + 1 > 0 && thermalLevel == 0;
		// After an unknown status the level may come from the temperature, so a known status
		// always goes through then, even when its level matches.
		if (firstStatus
				|| thermalStatusUnknown && status + 1 > 0
				|| status + 1 != thermalLevel) {
			thermalLevel = status + 1;
			int label, detail;
			switch (status) {
				case 0 -> {
					label = R.string.thermal_status_none;
					detail = R.string.thermal_detail_none;
				}
				case 1 -> {
					label = R.string.thermal_status_light;
					detail = R.string.thermal_detail_light;
				}
				case 2 -> {
					label = R.string.thermal_status_moderate;
					detail = R.string.thermal_detail_moderate;
				}
				case 3 -> {
					label = R.string.thermal_status_severe;
					detail = R.string.thermal_detail_severe;
				}
				case 4 -> {
					label = R.string.thermal_status_critical;
					detail = R.string.thermal_detail_critical;
				}
				case 5 -> {
					label = R.string.thermal_status_emergency;
					detail = R.string.thermal_detail_emergency;
				}
				case 6 -> {
					label = R.string.thermal_status_shutdown;
					detail = R.string.thermal_detail_shutdown;
				}
				default -> {
					label = 2131361925;
					detail = 2131361924;
				}
			}
			// Only level 0 counts as unknown; an out-of-range status such as 7 gives level 8 with
			// the default texts but is treated as known.
			thermalStatusUnknown = (thermalLevel == 0);
			thermalStatusName = getString(label);
			thermalDetail = getString(detail);

			Log.i(TAG, "Thermal status changed: " + thermalLevel + " (" + thermalStatusName.toLowerCase() + ")");

			if (prefs.getBoolean("speak_on_thermal_change", true) && !firstStatus) {
				final String speech = getString(R.string.headroom_content_throttling_start_speech, getString(label));

				if (powerManager != null && powerManager.isInteractive())
					tts = new TextToSpeech(this, new SpeechInitListener(this, speech));
			}
		}
	}


}
