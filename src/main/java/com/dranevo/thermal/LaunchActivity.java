/*
 * Settings screen for a background monitor service. Each control saves its value under a key in
 * the default SharedPreferences, and most controls then call startService on MonitorService so
 * that the running service picks up the change. The overlay switch depends on the draw-over-apps
 * permission: without it, turning the switch on opens the system permission screen, and the switch
 * state is checked again in onActivityResult. onCreate wires the listeners, hands MonitorService a
 * ConfigUiHolder built from this activity and starts the service; onResume calls refreshViews to
 * copy the stored values back onto the controls. A STOP_SELF action in the launching or
 * redelivered intent finishes the activity.
 */
package com.dranevo.thermal;

import helpers.ConfigUiHolder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

public class LaunchActivity extends Activity {

    public static final String TAG = LaunchActivity.class.getSimpleName();

    public SharedPreferences preferences;

    public Switch overlaySwitch;
    public RelativeLayout overlayClickableLayout;
    public Switch overlayClickableSwitch;
    public RelativeLayout overlayOpacityLayout;
    public SeekBar overlayOpacitySeekBar;
    public Switch startOnBootSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startedIntent = getIntent();
        // This check runs before setContentView, so the early return skips inflating the layout
        // and never wires any listeners.
        if (startedIntent != null && "com.dranevo.intent.action.STOP_SELF".equals(startedIntent.getAction())) {
            Log.i(TAG, "Not starting as stop action was included from foreground service");
            finish();
            return;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("early_adopter", true).apply();

        setContentView(R.layout.activity_launch);

        // Overlay
        overlaySwitch = findViewById(R.id.overlay_switch);
        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The listener reads fields that are assigned further down in onCreate; it can
                // only fire after they are set, when the user acts or when refreshViews or
                // onActivityResult calls setChecked.
                if (Settings.canDrawOverlays(LaunchActivity.this)) {
                    preferences.edit().putBoolean("overlay_status", checked).apply();
                    overlayClickableLayout.setClickable(checked);
                    overlayClickableSwitch.setEnabled(checked);
                    overlayOpacityLayout.setClickable(checked);
                    overlayOpacitySeekBar.setEnabled(checked);
                } else {
                    //If the draw over permission is not available open the settings screen
                    if (checked) {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(settingsIntent, 0);
                    }
                    // When the switch was on, setChecked(false) fires this listener again with
                    // checked false; that pass takes the same branch but does not reopen the
                    // settings screen.
                    overlaySwitch.setChecked(false);
                    overlayClickableLayout.setClickable(false);
                    overlayClickableSwitch.setEnabled(false);
                    overlayOpacityLayout.setClickable(false);
                    overlayOpacitySeekBar.setEnabled(false);
                }

                // The service is started even when the permission is missing, so it re-reads
                // overlay_status and its other settings either way.
                startService(new Intent(LaunchActivity.this, MonitorService.class));
            }
        });

        // Overlay clickable
        overlayClickableLayout = findViewById(R.id.overlay_clickable_preference);
        overlayClickableSwitch = findViewById(R.id.overlay_clickable_switch);
        overlayClickableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                preferences.edit().putBoolean("overlay_clickable", checked).apply();
                startService(new Intent(LaunchActivity.this, MonitorService.class));
            }
        });

        // Overlay opacity
        overlayOpacityLayout = findViewById(R.id.overlay_opacity_preference);
        overlayOpacitySeekBar = findViewById(R.id.overlay_opacity);
        overlayOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is scaled to the 0..1 range: with a max of 100, progress 40 stores 0.4.
                // This also fires when refreshViews calls setProgress, which writes the value back
                // unchanged and restarts the service.
                preferences.edit().putFloat("overlay_opacity", progress / (float) seekBar.getMax()).apply();
                startService(new Intent(LaunchActivity.this, MonitorService.class));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Temperature
        ((RadioButton)findViewById(preferences.getBoolean("temp_celsius", true) ? R.id.temp_celsius : R.id.temp_fahrenheit))
                .setChecked(true);

        // Auto startup
        startOnBootSwitch = findViewById(R.id.start_on_boot_switch);
        startOnBootSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Only stored here; the service is not restarted for this setting.
                preferences.edit().putBoolean("start_on_boot", checked).apply();
            }
        });

        // Each reading of the service updates this screen from now on.
        MonitorService.configUi = new ConfigUiHolder(this);

        // Start the foreground service.
        startService(new Intent(this, MonitorService.class));
    }

    /**
     * Asserts the status of the permissions when the activity resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    /**
     * Shows the saved settings on the controls, also when the service changed them.
     */
    public void refreshViews() {
        // To ensure that the overlay permission is still as defined in the shared preferences
        if (!Settings.canDrawOverlays(this)) {
            // If the permission was revoked while the screen was away, the stored status is
            // cleared so the switch shows off.
            preferences.edit().putBoolean("overlay_status", false).apply();
        }

        boolean overlayChecked = preferences.getBoolean("overlay_status", false);
        // If this changes the switch state, the overlay listener fires and saves the status again
        // and starts the service.
        overlaySwitch.setChecked(overlayChecked);
        overlayClickableLayout.setClickable(overlayChecked);
        overlayClickableSwitch.setEnabled(overlayChecked);
        // Clickable defaults to true even when the overlay is off; the switch is then shown
        // checked but disabled.
        overlayClickableSwitch.setChecked(preferences.getBoolean("overlay_clickable", true));
        overlayOpacityLayout.setClickable(overlayChecked);
        overlayOpacitySeekBar.setEnabled(overlayChecked);
        // This is the inverse of the listener's scaling: a stored 0.4 with a max of 100 gives
        // Math.round(40.0) = 40, and the default of 1 puts the bar at its maximum.
        overlayOpacitySeekBar.setProgress(Math.round(preferences.getFloat("overlay_opacity", 1.f)
                * overlayOpacitySeekBar.getMax()));

        startOnBootSwitch.setChecked(preferences.getBoolean("start_on_boot", false));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 /* overlay */) {
            boolean overlayChecked = Settings.canDrawOverlays(this);
            // Setting the switch to true here fires the listener, which now sees the permission,
            // stores overlay_status and starts the service.
            overlaySwitch.setChecked(overlayChecked);
            overlayClickableLayout.setClickable(overlayChecked);
            overlayClickableSwitch.setEnabled(overlayChecked);
            overlayOpacityLayout.setClickable(overlayChecked);
            overlayOpacitySeekBar.setEnabled(overlayChecked);
        }
    }

    /**
     * Dispatches clicks by view id. A click on a preference row toggles its switch, and the
     * switch's own listener then saves the new value.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.temp_celsius:
                // The celsius/fahrenheit choice has no listener of its own, so the unit is stored
                // and the service is restarted from here.
                preferences.edit().putBoolean("temp_celsius", true).apply();
                startService(new Intent(this, MonitorService.class));
                break;
            case R.id.temp_fahrenheit:
                preferences.edit().putBoolean("temp_celsius", false).apply();
                startService(new Intent(this, MonitorService.class));
                break;
            case R.id.overlay_switch_preference:
                overlaySwitch.toggle();
                break;
            case R.id.overlay_clickable_preference:
                overlayClickableSwitch.toggle();
                break;
            case R.id.start_on_boot_preference:
                startOnBootSwitch.toggle();
                break;
            case R.id.btn_stop_quit:
                // There is no break after this case, so it falls through to btn_ok: stopping the
                // service also finishes the activity.
                stopService(new Intent(this, MonitorService.class));
            case R.id.btn_ok:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles STOP_SELF when the activity is already running and the intent is delivered
        // again, the counterpart of the check in onCreate.
        if ("com.dranevo.intent.action.STOP_SELF".equals(intent.getAction())) {
            Log.i(TAG, "Received stop action from foreground service");
            finish();
        }
    }
}
