/*
 * Tests the Search screen against the local search server. AsyncTask work is held on a paused
 * executor, so each test decides when requests run and can count them. searchFor types a query,
 * clicks search, runs the queued tasks and idles the main looper. assertServedArtShows is shared
 * with PlaybackTest to wait until served art replaces the placeholder.
 */
package com.obdania.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import searchservice.SearchServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private PausedExecutorService executor;
    private Search search;

    @Before
    public void setUp() throws Exception {
        // Cleared so each test starts with no running service, which the row-picking test relies
        // on.
        PlayerService.instance = null;
        SearchServer.start();
        executor = new PausedExecutorService();
        // AsyncTask work now waits on this executor until runAll runs it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        search = Robolectric.buildActivity(Search.class).setup().get();
    }

    @After
    public void tearDown() {
        // Restores the default executor so other test classes are unaffected.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private int searchFor(String text) {
        ((EditText) search.findViewById(R.id.editText1)).setText(text);
        search.findViewById(R.id.button1).performClick();
        // runAll returns how many tasks it ran, reported as the number of search requests sent;
        // idling then delivers their results on the main thread.
        int requests = executor.runAll();
        shadowOf(getMainLooper()).idle();
        return requests;
    }

    @Test
    public void matchingQueryListsArtistsTitlesAndServedArt() throws Exception {
        assertTrue(((LinearLayout) search.findViewById(R.id.addlayout)).getChildAt(0) instanceof AdView);
        ((EditText) search.findViewById(R.id.editText1)).setText("ada ROWE");
        search.findViewById(R.id.button1).performClick();
        // The progress dialog is already up before any request has run.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(1, executor.runAll());
        ListView list = search.findViewById(R.id.listView1);
        // the rows reach the adapter on the UI thread, with its notification
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(getMainLooper()).idle();
        assertTrue(!progress.isShowing());

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ada Rowe", ((TextView) row.findViewById(R.id.singer)).getText().toString());
        assertEquals("Harbour Song", ((TextView) row.findViewById(R.id.songname)).getText().toString());
        assertServedArtShows(row.findViewById(R.id.songpic));
    }

    // The stand-in's art is 40 pixels wide, the placeholder logo 48
    static void assertServedArtShows(ImageView view) throws InterruptedException {
        Drawable art = view.getDrawable();
        // Polls up to 100 × 50 ms, five seconds, idling the looper each pass so the loader's
        // posted bitmap can land.
        for (int i = 0; i < 100 && !(art instanceof BitmapDrawable && ((BitmapDrawable) art).getBitmap().getWidth() == 40); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            art = view.getDrawable();
        }
        // If the art never arrives, this cast or comparison fails the test.
        assertEquals(40, ((BitmapDrawable) art).getBitmap().getWidth());
    }

    @Test
    public void pickingARowStartsPlayerServiceAtItsIndexOrMovesTheRunningOne() throws Exception {
        searchFor("lights");
        // Media info for each url the search returned lets ShadowMediaPlayer open them, three
        // minutes long.
        for (String url : search.url)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ListView list = search.findViewById(R.id.listView1);
        // Picking row 1 sets the track name, opens Player and starts PlayerService.
        list.performItemClick(null, 1, 1);
        assertEquals("Lights Out", PlayerService.trackname);
        assertEquals(Player.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        Intent started = shadowOf(search).getNextStartedService();
        // Robolectric only records the started service, so the test creates it from that intent.
        PlayerService service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
        PlaybackTest.awaitPlayed(service);
        assertEquals(1, service.position);
        assertEquals(DataSource.toDataSource(search.url.get(1)), shadowOf(PlayerService.mPlayer).getDataSource());

        // With the service already running, picking row 0 starts no new service and moves the
        // running one to index 0.
        list.performItemClick(null, 0, 0);
        PlaybackTest.awaitPlayed(service);
        assertNull(shadowOf(search).getNextStartedService());
        assertEquals(0, service.position);
    }

    @Test
    public void blankQuerySendsNoRequest() {
        // A blank query sends nothing and does not even show the progress dialog.
        assertEquals(0, searchFor("   "));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unmatchedQueryShowsNoMatchFound() {
        // One request goes out and brings up the alert, whose positive button dismisses it.
        assertEquals(1, searchFor("zzzz"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No match found", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(!alert.isShowing());
    }

    @Test
    public void noNetworkSendsNoRequest() {
        ConnectivityManager manager = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection, so the search sends no request.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, searchFor("ada"));
    }
}
