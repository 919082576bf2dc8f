/*
 * Runs the app from its launcher entry against a local portal stub and saves a picture of the
 * first main screen. The test asks the package manager for the launch intent and builds that
 * activity. It then follows each activity the current one starts, idling the main looper until a
 * start appears, and stops once a MainActivity is reached. After the list with id commonLV has
 * more than one row, the decor view is measured, laid out and drawn into a 720x1280 bitmap written
 * as target/start.png. The stub is stopped in finally, so a failed wait does not leave its process
 * running.
 */
package com.solvobex.solvobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app's host: starts the launcher activity as Android does and writes a picture of the screen it leads to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name; a component that is not an
        // Activity fails in asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() moves the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        PortalStub.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(launch);
            while (!(activity instanceof MainActivity)) {
                final Activity current = activity;
                PortalStub.await(() -> {
                    // Idling the looper 100 ms per check lets delayed posts, such as a timed
                    // switch to the next screen, actually run.
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                    return shadowOf(current).peekNextStartedActivity() != null;
                });
                // getNextStartedActivity removes the intent it returns, unlike the peek used while
                // waiting.
                activity = launch(shadowOf(current).getNextStartedActivity());
            }
            final Activity main = activity;
            PortalStub.await(() -> {
                ListView list = main.findViewById(R.id.commonLV);
                // Waiting for more than one row means the stub's news list has loaded, not just
                // the adapter being set.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
            });
            View screen = activity.getWindow().getDecorView();
            // 720x1280 is the configured 360x640 dp screen at xhdpi's density of 2.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is resolved against the test's working directory, and the printed message
            // shows the absolute location.
            File picture = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getClass().getSimpleName() + " is shown; picture written to " + picture);
        } finally {
            PortalStub.stop();
        }
    }
}
