/*
 * Runs the app under Robolectric as a command-line program and prints each screen it reaches. main
 * passes its arguments to the JUnit test run() through the "host.clicks" system property; run()
 * starts the stub server, launches MainActivity and clicks the named views in turn. advance moves
 * the paused main looper forward in 100 ms slices. After each slice it runs the IntentServices
 * that were started and builds each activity that was started. The static current is the state all
 * of these share: launch and followScreens replace it, and print and the click lookup read it. The
 * exit status is 0 only when the test passes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.fingerprintlovescanner.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/**
 * Plays the Android host's part, which Robolectric provides here: starts MainActivity from a
 * launcher intent, advances the main looper's clock, runs the services the app starts, follows
 * the screens it opens and prints each screen shown. Arguments name views to click, in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    public static Activity current;

    public static void main(String[] args) {
        // JUnitCore creates the test class itself and passes it no arguments, so the clicks travel
        // as one comma-joined property; for example, {"a","b"} becomes "a,b".
        System.setProperty("host.clicks", String.join(",", args));
        Result result = JUnitCore.runClasses(AndroidHost.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Started before launch, because launch already runs the app's first 5 seconds.
        StubServer.start();
        launch();
        print();
        // With no arguments the property is "", which splits into one empty string; that string is
        // then skipped.
        for (String click : System.getProperty("host.clicks", "").split(",")) {
            if (click.isEmpty())
                continue;
            // Each click is a view id's resource name, looked up in the package of the screen
            // shown now, so only that screen's views can be reached.
            View view = current.findViewById(current.getResources().getIdentifier(click, "id", current.getPackageName()));
            System.out.println("-- click " + click);
            view.performClick();
            // Each click gets 3 seconds of simulated time, which is 30 steps of advance, before
            // the next click.
            advance(3000);
        }
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Starts the app as a launcher does and lets its first 5 seconds run. */
    public static Activity launch() {
        // Set before the activity is built, so tasks started in onCreate already run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        current = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // 5000 ms gives 50 steps, each of which runs services and follows screens.
        advance(5000);
        return current;
    }

    /** Advances the clock in steps, running started services and following started screens. */
    public static void advance(long millis) {
        // background work runs in turn on the main thread, so no task outlives its screen
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A duration that is not a multiple of 100 is rounded up: 250 runs 3 steps, or 300 ms. A
        // duration of 0 or less runs none.
        for (long done = 0; done < millis; done += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Services run before screens are followed, so a screen that a service starts is built
            // in the same step.
            runServices();
            followScreens();
        }
    }

    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null)
                continue;
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // Only IntentService subclasses are run; other services are taken off the queue
                // without running.
                if (IntentService.class.isAssignableFrom(cls))
                    Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs what the services posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    public static void followScreens() {
        Intent intent;
        // A screen that is started while another is being built joins the same queue, so this loop
        // picks it up too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                // An intent with no component, such as a link, is printed rather than opened.
                if (intent.getComponent() == null) {
                    System.out.println("(opens " + intent + ")");
                    continue;
                }
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                current = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
                print();
            } catch (ClassNotFoundException e) {
                // A component whose class is not on the classpath is printed the same way.
                System.out.println("(opens " + intent + ")");
            }
        }
    }

    public static void print() {
        System.out.println("== " + current.getClass().getSimpleName());
        printTexts(current.getWindow().getDecorView());
        // Only the most recently created dialog is checked, and it is printed only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog " + dialog.getClass().getSimpleName());
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
