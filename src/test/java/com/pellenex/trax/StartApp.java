/*
 * Drives the app through up to 60 steps. Each step grants any pending permission request on the
 * top activity and pushes the next explicitly started activity onto a list of controllers. It then
 * destroys finished ones, resumes the one beneath and prints the top screen's texts when they
 * change. The last list element is the foreground activity.
 */
package com.pellenex.trax;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the backend stand-in on a local port, points the app at it, launches the
 * manifest's launcher activity under Robolectric, follows the activities it starts (the one below
 * is paused and stopped, a finished one destroyed) and prints each screen with its visible texts.
 * Permission requests are answered as a user who allows them.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /**
     * Resolved with Class.forName, so a wrong name fails at run time with ClassNotFoundException.
     */
    static final String LAUNCHER = "com.pellenex.trax.WTSSplashActivity";

    @Test
    public void start() throws Exception
    {
        System.out.println("backend stand-in: " + TestBackend.get().getUrl());
        List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        stack.add(Robolectric.buildActivity(Class.forName(LAUNCHER).asSubclass(Activity.class)).setup());
        String lastScreen = "";
        // Sixty steps of 100 ms looper time bound the session to six simulated seconds.
        for (int step = 0; step < 60; step++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads, such as network calls to the local backend,
            // time to post their results.
            Thread.sleep(20);
            // Stops once no activity is alive and no start is pending; peek leaves the intent in
            // place for the dequeue below.
            if (stack.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null)
            {
                break;
            }
            Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
            ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
            // Answers only while the first requested permission is still ungranted, so a request
            // already answered is not replayed on later steps.
            if (request != null && !top.isFinishing() && top.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED)
            {
                // Granting in the shadow application first makes checkSelfPermission agree with
                // the results passed in.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents without a component, such as a browser view intent, are dropped rather than
            // launched.
            if (next != null && next.getComponent() != null)
            {
                if (!stack.isEmpty())
                {
                    stack.get(stack.size() - 1).pause().stop();
                }
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(cls, next).setup());
            }
            // Iterates over a copy because finished controllers are removed from the list inside
            // the loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack))
            {
                if (controller.get().isFinishing())
                {
                    // The top activity is paused and stopped before destroy; one below was already
                    // stopped when it was covered.
                    boolean isTop = controller == stack.get(stack.size() - 1);
                    (isTop ? controller.pause().stop() : controller).destroy();
                    stack.remove(controller);
                    if (isTop && !stack.isEmpty())
                    {
                        // The uncovered activity goes through restart and resume, as when the user
                        // returns to it.
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
            }
            if (!stack.isEmpty())
            {
                top = stack.get(stack.size() - 1).get();
                StringBuilder screen = new StringBuilder("== screen: " + top.getClass().getSimpleName() + "\n");
                collectTexts(top.getWindow().getDecorView(), screen);
                // Printing only on change keeps idle steps from repeating the same screen.
                if (!screen.toString().equals(lastScreen))
                {
                    System.out.print(screen);
                    lastScreen = screen.toString();
                }
            }
        }
    }

    private static void collectTexts(View view, StringBuilder out)
    {
        // A hidden view and all its children are skipped, because isShown checks visibility up the
        // parent chain.
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            out.append("   ").append(((TextView)view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup)view).getChildAt(i), out);
            }
        }
    }
}
