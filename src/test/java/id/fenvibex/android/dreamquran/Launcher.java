/*
 * Walks the app's start-up chain one activity at a time. It builds each activity from the intent
 * the previous one started, lets the main looper run for three seconds, and then draws and prints
 * the screen. Only intents that name a component are followed.
 */
package id.fenvibex.android.dreamquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start under Robolectric (not a test of the suite): mvn test -Dtest=Launcher. With the stand-in server
 * that StandInServerListener brings up, it starts the manifest's LAUNCHER activity, follows the activities it starts through the splash delay,
 * saves a PNG of each screen under target/screens and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks as LAUNCHER; if there is none the intent is
        // null and the loop never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of five screens ends the walk even if the activities keep starting one another
        // in a cycle.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            // The class comes from the intent's explicit component; asSubclass throws if that
            // class is not an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Robolectric's main looper is paused, so delayed posts such as the splash delay run
            // only when this advances its clock; anything scheduled more than three seconds ahead
            // is not reached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            show(activity, screen);
            intent = shadowOf(app).getNextStartedActivity();
            // Implicit intents, for example ACTION_VIEW, carry no class to build, so they are
            // printed and skipped until a started activity with a component turns up or none
            // remain.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("-> " + intent.getAction());
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that has not been laid out can report 0 by 0, and createBitmap rejects zero
        // sizes, so each side is raised to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on first use so that the FileOutputStream below can open the
        // file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        print(root);
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Recurses depth first in child order, so texts print top to bottom in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
