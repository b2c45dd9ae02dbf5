/*
 * Starts the app from its launch intent under Robolectric, with real service binding on, and shows
 * what a user would see. The show method builds an activity, hands queued started-service intents
 * to service instances and runs the main looper for about two seconds, then lays out the window at
 * 480x800, prints its visible texts and writes a PNG. When the screen property is set, the
 * launcher row with that title is tapped, the opened activity is shown the same way and Up is
 * pressed. StreamServer must be running before launch, and the binding property must be set before
 * the first activity is built.
 */
package com.mivorio.dev614087.app999467;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: starts the app as a user would and shows its screens.
 * mvn -q test -Dtest=LaunchApp [-Dscreen=Audio556594 | -Dscreen="screen title"]
 * Prints the texts on the launcher screen (and on the screen named, opened by tapping its row) and
 * writes target/launch-main.png (and target/launch-screen.png). The app's services run as on a
 * device: bound ones are created and bound, started ones get their intents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services created for start intents, keyed by class name, so that repeated starts of one
     * service reach the same instance, as on a device.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so start ids run 1, 2, 3 and so on across all
     * services in this run.
     */
    private int startId;

    @Test
    public void launch() throws Exception {
        // The stand-ins of stubs/ that the app needs start here (the local stream server).
        StreamServer.start();

        // Set before the launcher activity is built so that bindService calls made while it starts
        // up create and bind the real services.
        System.setProperty("robolectric.bindRealServices", "true");
        Activity main = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), "main");
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) return;
        // getIdentifier returns 0 when no such string exists, and then the property itself is used
        // as the title: -Dscreen=Audio556594 looks up Audio556594_activity_title, while a title
        // like "screen title" falls through unchanged.
        int titleId = app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName());
        String title = titleId != 0 ? app.getString(titleId) : screen;
        ListView list = main.findViewById(R.id.screen_list);
        // Only children that exist after layout are compared, so a row outside the 800-pixel-high
        // window is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Activity opened = show(shadowOf(main).getNextStartedActivity(), "screen");
                // Pressing home acts as Up, and the activity it starts is printed by class name.
                shadowOf(opened).clickMenuItem(android.R.id.home);
                System.out.println("Up opens: " + shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
                return;
            }
        }
        // Reached only when no laid-out row matched the title.
        System.out.println("No row titled " + title);
    }

    @After
    public void stopBindingRealServices() {
        // Cleared so that later classes in the same JVM do not bind real services, and the stream
        // server is stopped after each run.
        System.clearProperty("robolectric.bindRealServices");
        StreamServer.stop();
    }

    private Activity show(Intent intent, String name) throws Exception {
        // The intent must name its component, because the class is loaded by name from it.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // 40 rounds with 50 ms sleeps is about two seconds. Each round passes new start intents to
        // services, which may start more, then runs posted main-looper work. The sleep gives
        // background threads time to post their results.
        for (int i = 0; i < 40; i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // Measure and layout must come before draw, or the decor view draws at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, so target/ must exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/launch-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    /** Gives a started intent to the running service (the bound one, if bound); bindService intents are skipped. */
    private void start(Intent intent) {
        // Reads Robolectric's record of real bound services for this component through the
        // instrumentation shadow; the field names are read reflectively. A null result means the
        // component is not bound.
        Object bound = ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(
                Shadow.extract(InstrumentationRegistry.getInstrumentation()), "realBoundServices"), "records")).get(intent.getComponent());
        // An intent equal to one the service was bound with, compared by action, data, type,
        // component and categories but not extras, is the bind itself and is not delivered as a
        // start.
        if (bound != null && ((Map<?, ?>) ReflectionHelpers.getField(bound, "binders")).containsKey(new Intent.FilterComparison(intent))) return;
        // A bound service gets the start itself; otherwise one instance per class is built and
        // created on first use.
        Service service = bound != null ? ReflectionHelpers.getField(bound, "service") : services.computeIfAbsent(intent.getComponent().getClassName(),
                n -> Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), n).asSubclass(Service.class)).create().get());
        service.onStartCommand(intent, 0, ++startId);
    }

    private static void printTexts(View view) {
        // A shown TextView with text is printed and not searched further; any other ViewGroup is
        // walked depth-first, so texts print in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
