/*
 * Starts the local search server and boots the app under Robolectric. It then waits for the splash
 * to start its next activity, builds that activity from the recorded intent and prints its view
 * tree with ids and texts, indented by depth.
 */
package com.obdania.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import searchservice.SearchServer;

// The start: Robolectric hosts the app as a device would. Run with `mvn test -Dtest=Launch`.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        SearchServer.start();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        System.out.println("Splash shows; it hands over after " + splash._splashTime + " ms");
        Intent next = null;
        // Polls up to 100 times at 100 ms, ten seconds in all; if nothing starts, next stays null
        // and the getComponent call below throws.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Robolectric only records the intent the splash started, so the test builds the Search
        // activity from it itself.
        Search search = Robolectric.buildActivity(Search.class, next).setup().get();
        System.out.println("Splash started " + next.getComponent().getShortClassName() + ", which shows:");
        print(search.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
