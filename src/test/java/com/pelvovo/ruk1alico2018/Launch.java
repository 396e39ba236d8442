/*
 * MainActivity is built from the intent InternetActivity itself started, so the run follows the
 * app's own launch path. It polls the main looper at most 50 times, 100 ms of looper time and 20
 * ms of real sleep each, until the preview is drawn and loading is hidden. It then prints the
 * screen's state even if the wait ran out.
 */
package com.pelvovo.ruk1alico2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric, its host here; not part of the test run (see README).
// Launches InternetActivity, opens MainActivity when it is started, and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws InterruptedException {
        InternetActivity launcher = Robolectric.buildActivity(InternetActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ImageView preview = main.findViewById(R.id.i111111111111111111rukalico);
        // The bound of 50 rounds means a page that never loads still ends the run, with "empty"
        // printed for the preview.
        for (int i = 0; i < 50 && (preview.getDrawable() == null
                || main.findViewById(R.id.qweqweqweqweqweqwe9rukalico).getVisibility() != View.GONE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("Title: " + main.getTitle());
        System.out.println("Description: " + ((TextView) main.findViewById(R.id.T111111111111111111rukalico)).getText());
        System.out.println("Preview: " + (preview.getDrawable() != null ? "shown" : "empty"));
        System.out.println("Step 1 visible: " + (main.findViewById(R.id.qweqweqweqweqweqwe6rukalico).getVisibility() == View.VISIBLE));
    }
}
