/*
 * Runs the app's activities under Robolectric against a local HttpServer that is built fresh
 * before each test and stopped after it, so every test starts with the site up. The helper main()
 * grants storage, builds MainActivity and polls through waitFor until loading is hidden and the
 * preview is set, and most MainActivity tests start from that state. The server must be running
 * before an activity is built, because building one starts its page load. Without that, the page
 * test gets the error title instead.
 */
package com.pelvovo.ruk1alico2018;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Serves stubs/site on app_server's port and drives the activities as the app joins them.
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Gives the unzip test a fresh directory that is deleted after each test, so its archives and
     * the escaping "../x" entry never touch real storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by setup, teardown and the page test, which stops it early to make the next page load
     * fail.
     */
    private HttpServer server;

    @Before
    public void serveSite() throws Exception {
        // app_server is read as host:port and only the part after the first colon is used, so
        // "host:8080" gives port 8080; a value with a scheme would put "//host" at index 1 and
        // parseInt would throw.
        String appServer = RuntimeEnvironment.getApplication().getString(R.string.app_server);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(appServer.split(":")[1])), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to stubs/site under the working directory, so /a/b.png
            // reads stubs/site/a/b.png; a missing file throws out of the handler before any 200 is
            // sent.
            byte[] body = Files.readAllBytes(Paths.get("stubs/site" + exchange.getRequestURI().getPath()));
            // The exact length is sent, so the body goes out in one piece rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopSite() {
        // Stopping with no delay drops any exchange still open; the page test has already stopped
        // this server once by the time this runs.
        server.stop(0);
    }

    /**
     * Polls at most 200 times, each advancing the main looper clock by 100 ms and sleeping 20 ms
     * so background work can finish; on timeout it returns silently, so callers must assert
     * afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // MainActivity with storage granted, once the page, the ads' answer and the preview are in
    private static MainActivity main() throws InterruptedException {
        // Granting before the build matters: refusingStoragePermissionClosesMain builds without
        // the grant and sees a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A GONE loading view marks the ads' answer, and a non-null drawable marks the loaded
        // preview.
        waitFor(() -> visibility(activity, R.id.qweqweqweqweqweqwe9rukalico) == View.GONE
                && ((ImageView) activity.findViewById(R.id.i111111111111111111rukalico)).getDrawable() != null);
        return activity;
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Clicks the button of a step's layout, which android:onClick binds to MainActivity.
    private static void clickStep(MainActivity activity, int step) {
        // Each step id names a layout whose last child is its button.
        ViewGroup layout = activity.findViewById(step);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
    }

    @Test
    public void internetGateOpensMainOnlineAndRestartsFromItsDialogOffline() {
        // Robolectric reports an active network by default, so the gate goes straight on to
        // MainActivity.
        InternetActivity online = Robolectric.buildActivity(InternetActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(online).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline for the next InternetActivity built in this test.
        shadowOf(cm).setActiveNetworkInfo(null);
        InternetActivity offline = Robolectric.buildActivity(InternetActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error. Alarm", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work before the activity's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
        assertEquals(InternetActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageGivesTitleAndDescriptionAndNoPageGivesErrorTitle() throws Exception {
        MainActivity activity = main();
        // Runs LoadInfo once more and blocks on get() until its background part ends.
        activity.new LoadInfo().execute().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        // These strings come from the page served out of stubs/site.
        assertEquals("Sky Island", activity.getTitle().toString());
        assertTrue(text(activity, R.id.T111111111111111111rukalico).startsWith("A small island"));

        // With the server down, the new activity's page load fails and it shows the error title.
        server.stop(0);
        MainActivity noPage = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor never fails by itself, so the next line does the check.
        waitFor(() -> "Error! Alarm".contentEquals(noPage.getTitle()));
        assertEquals("Error! Alarm", noPage.getTitle().toString());
    }

    @Test
    public void previewIsFilled() throws InterruptedException {
        assertNotNull(((ImageView) main().findViewById(R.id.i111111111111111111rukalico)).getDrawable());
    }

    @Test
    public void adsAddBannerAndHideLoadingOnAnswer() throws InterruptedException {
        MainActivity activity = main();
        // Exactly one child: the AdView banner is added even though the one under stubs never
        // fills.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.L00000000000000rukalico)).getChildCount());
        // Loading is hidden once the interstitial answers, which the stub does as a no-fill
        // failure posted to the main looper.
        assertEquals(View.GONE, visibility(activity, R.id.qweqweqweqweqweqwe9rukalico));
    }

    @Test
    public void refusingStoragePermissionClosesMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered directly with request code 1, as no real permission dialog
        // exists here.
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepButtonsLeadThroughTheStepsCopyingDescriptionAndPreview() throws InterruptedException {
        MainActivity activity = main();
        // The steps run 6, 7, then 8: each click hides the current layout and shows the next one.
        assertEquals(View.VISIBLE, visibility(activity, R.id.qweqweqweqweqweqwe6rukalico));
        clickStep(activity, R.id.qweqweqweqweqweqwe6rukalico);
        assertEquals(View.GONE, visibility(activity, R.id.qweqweqweqweqweqwe6rukalico));
        assertEquals(View.VISIBLE, visibility(activity, R.id.qweqweqweqweqweqwe7rukalico));

        clickStep(activity, R.id.qweqweqweqweqweqwe7rukalico);
        assertEquals(View.GONE, visibility(activity, R.id.qweqweqweqweqweqwe7rukalico));
        assertEquals(View.VISIBLE, visibility(activity, R.id.qweqweqweqweqweqwe8rukalico));
        // Step 8 copies the description text and reuses the very same preview Drawable, not a copy
        // of it.
        assertEquals(text(activity, R.id.T111111111111111111rukalico), text(activity, R.id.T333333333333333333rukalico));
        assertSame(((ImageView) activity.findViewById(R.id.i111111111111111111rukalico)).getDrawable(),
                ((ImageView) activity.findViewById(R.id.i333333333333333333rukalico)).getDrawable());
    }

    @Test
    public void installDownloadsAndUnpacksTheWorldThenOpensFinish() throws InterruptedException {
        MainActivity activity = main();
        File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        // The first click comes before the worlds folder exists, so install stops, loading is
        // hidden and nothing is started.
        clickStep(activity, R.id.qweqweqweqweqweqwe8rukalico);
        waitFor(() -> visibility(activity, R.id.qweqweqweqweqweqwe9rukalico) == View.GONE);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // mkdirs returning true proves the first click created no folder.
        assertTrue(worlds.mkdirs());
        clickStep(activity, R.id.qweqweqweqweqweqwe8rukalico);
        // The second click downloads and unzips the served archive, and FinishActivity is started
        // only afterwards.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FinishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(worlds, "SkyIsland/levelname.txt").isFile());
    }

    @Test
    public void finishShowsTheWorldIsInstalled() {
        FinishActivity activity = Robolectric.buildActivity(FinishActivity.class).setup().get();
        // The layout's first child under the content view is the TextView showing the installed
        // text.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.installed), text.getText().toString());
    }

    @Test
    public void unzipSkipsEntriesLeavingTheFolderAndFailsOnAMissingArchive() throws Exception {
        // The folder path ends with a separator because paths are formed here by plain
        // concatenation.
        String worlds = folder.newFolder("worlds").getPath() + File.separator;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(worlds + "world.zip"))) {
            // "../x" would resolve to the temporary folder's root, outside worlds; both entries
            // are empty.
            zip.putNextEntry(new ZipEntry("../x"));
            zip.putNextEntry(new ZipEntry("y"));
        }
        assertTrue(MainActivity.rukalicoUnzipFile(worlds + "world.zip", worlds));
        assertFalse(new File(folder.getRoot(), "x").exists());
        assertTrue(new File(worlds + "y").exists());
        // A missing archive yields false instead of an exception.
        assertFalse(MainActivity.rukalicoUnzipFile(worlds + "none.zip", worlds));
    }
}
