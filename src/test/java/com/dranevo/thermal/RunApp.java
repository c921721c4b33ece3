/*
 * Runs the app under Robolectric with native graphics so views really draw: the activity is set up
 * first, and the service is then started from the intent the activity queued. Draining the main
 * looper lets queued work run before the screen is captured and notification 1 is read.
 */
package com.dranevo.thermal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the settings screen from the launcher, then the service from the
 * intent that the screen sent. Writes the screen to target/screen.png and prints the notification.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        LaunchActivity screen = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // getNextStartedService returns the intent the activity sent during setup, and
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(MonitorService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        // The decor view has a size only after setup lays it out, and a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under Maven is the
        // project root.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // If nothing was posted under id 1, the shadow returns null and the next line throws.
        Notification notification = shadowOf(screen.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
