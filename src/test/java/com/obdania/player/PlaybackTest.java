/*
 * Drives PlayerService and the Player screen under Robolectric, with ShadowMediaPlayer in place of
 * the media engine. Each test starts from cleared static state and a three-track list with index 1
 * playing, and it waits for the service's play thread before asserting. Tests cover the
 * notification, the screen's texts and seek bar, play/pause, list ends, completion, calls, errors,
 * overlapping picks and teardown.
 */
package com.obdania.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import searchservice.SearchServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        // These static fields carry over between tests, so each test clears them before starting
        // the service.
        Player.activeInstance = null;
        PlayerService.instance = null;
        PlayerService.mPlayer = null;
        PlayerService.bufferedPercent = 0;
        // A fresh mutable list per test, so the url replaced in one test never reaches the next.
        PlayerService.url = new ArrayList<String>(Arrays.asList(
                "http://music-search.example/a.mp3", "http://music-search.example/b.mp3", "http://music-search.example/c.mp3"));
        for (String url : PlayerService.url)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
        PlayerService.startPosition = 1;
        PlayerService.trackname = "Harbour Song";
        PlayerService.picurl = "http://music-search.example/art2.png";
        SearchServer.start();
        controller = Robolectric.buildService(PlayerService.class, new Intent()).create();
        service = controller.get();
        controller.startCommand(0, 1);
        awaitPlayed();
    }

    private void awaitPlayed() throws InterruptedException {
        awaitPlayed(service);
    }

    // playAt() plays on its own thread, which sets playThreadDone when done; onPrepared comes through the main looper
    static void awaitPlayed(PlayerService service) throws InterruptedException {
        // Waits at most 250 × 20 ms, five seconds; if the flag never rises the loop just ends and
        // later assertions fail.
        for (int i = 0; i < 250 && !service.playThreadDone; i++)
            Thread.sleep(20);
        // Cleared so the next call waits for the next play rather than returning at once on this
        // one's flag.
        service.playThreadDone = false;
        // Idling after the flag runs the callbacks the play thread left queued on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Player openPlayer() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        // Advancing the clock one second lets the screen's periodic updates run and moves the
        // playing track from 0 to 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return player;
    }

    private int backgroundOf(Player player) {
        // getCreatedFromResId names the drawable resource the button background came from, telling
        // play from pause.
        return shadowOf(player.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId();
    }

    @Test
    public void serviceStartPlaysTheTrackAndPostsNotificationOpeningPlayer() {
        assertTrue(PlayerService.mPlayer.isPlaying());
        assertEquals(1, service.position);
        assertEquals(DataSource.toDataSource(PlayerService.url.get(1)), shadowOf(PlayerService.mPlayer).getDataSource());
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("SongPlayer", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Player.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void playerScreenShowsTrackArtTimesSeekBarAndScaledBuffering() throws Exception {
        Player player = openPlayer();
        SearchTest.assertServedArtShows(player.findViewById(R.id.imageView1));
        assertTrue(((LinearLayout) player.findViewById(R.id.addlayout)).getChildAt(0) instanceof AdView);
        assertEquals("Harbour Song", ((TextView) player.findViewById(R.id.textView1)).getText().toString());
        // One second of play from openPlayer prints as 0:01, and the 180000 ms duration as 3:00.
        assertEquals("0:01", ((TextView) player.findViewById(R.id.current)).getText().toString());
        assertEquals("3:00", ((TextView) player.findViewById(R.id.total)).getText().toString());
        SeekBar seekBar = player.findViewById(R.id.seekBar1);
        assertEquals(180000, seekBar.getMax());
        // The bar's range is the duration in ms, so after one second progress sits near 1000,
        // within 100.
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals(R.drawable.pause, backgroundOf(player));

        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(PlayerService.mPlayer, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(PlayerService.mPlayer, 50);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Percent is scaled to the bar's millisecond range: 50 × 180000 / 100 = 90000.
        assertEquals(90000, seekBar.getSecondaryProgress());
    }

    @Test
    public void playButtonPausesAndResumesAndSwapsItsDrawable() {
        Player player = openPlayer();
        // Each click toggles: pause with the play drawable, then resume with pause again.
        player.findViewById(R.id.imageView2).performClick();
        assertFalse(PlayerService.mPlayer.isPlaying());
        assertEquals(R.drawable.play, backgroundOf(player));
        player.findViewById(R.id.imageView2).performClick();
        assertTrue(PlayerService.mPlayer.isPlaying());
        assertEquals(R.drawable.pause, backgroundOf(player));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        SeekBar seekBar = openPlayer().findViewById(R.id.seekBar1);
        // Calls the listener directly with fromUser true, as a drag would; 60000 ms is the
        // one-minute mark.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(60000, PlayerService.mPlayer.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveWithinTheListAndStopAtItsEnds() throws Exception {
        Player player = openPlayer();
        // button2 moves forward, from index 1 to the last, index 2.
        player.findViewById(R.id.button2).performClick();
        awaitPlayed();
        assertEquals(2, service.position);
        assertEquals(DataSource.toDataSource(PlayerService.url.get(2)), shadowOf(PlayerService.mPlayer).getDataSource());
        // Another next at the last index must leave numMessages as it is; no awaitPlayed follows,
        // as no play is expected.
        int posted = service.numMessages;
        player.findViewById(R.id.button2).performClick();
        assertEquals(posted, service.numMessages);

        player.findViewById(R.id.button1).performClick();
        awaitPlayed();
        player.findViewById(R.id.button1).performClick();
        awaitPlayed();
        assertEquals(0, service.position);
        // Two previous clicks went 2, 1, 0; a third at index 0 adds nothing, so the count is the
        // captured value plus the two moves.
        player.findViewById(R.id.button1).performClick();
        assertEquals(posted + 2, service.numMessages);
    }

    @Test
    public void completionPlaysTheNextTrackAndStopsAfterTheLast() throws Exception {
        shadowOf(PlayerService.mPlayer).invokeCompletionListener();
        awaitPlayed();
        assertEquals(2, service.position);
        assertTrue(PlayerService.mPlayer.isPlaying());
        int posted = service.numMessages;
        // Completion of the last track neither moves the position nor changes numMessages.
        shadowOf(PlayerService.mPlayer).invokeCompletionListener();
        assertEquals(posted, service.numMessages);
        assertEquals(2, service.position);
    }

    @Test
    public void ringingCallPausesAndIdleResumes() {
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(PlayerService.mPlayer.isPlaying());
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(PlayerService.mPlayer.isPlaying());
    }

    private void call(String state) {
        // The broadcast is queued on the main looper, so idling delivers it to the service's
        // receiver before the assertions.
        service.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void errorToastsAndThePlayerStillPlaysTheNextPick() throws Exception {
        // The error listener sees MEDIA_ERROR_UNKNOWN with extra 0 and must show the failure
        // toast.
        shadowOf(PlayerService.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("music player failed", ShadowToast.getTextOfLatestToast());
        // Waits out any play the error handling starts; after that, an explicit pick of index 0
        // must play on the service's current player.
        awaitPlayed();
        service.playAt(0);
        awaitPlayed();
        assertTrue(PlayerService.mPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(PlayerService.url.get(0)), shadowOf(PlayerService.mPlayer).getDataSource());
    }

    @Test
    public void previousThenNextAtOnceEndOnTheLastPickEvenWhenTheFirstIsSlowToOpen() throws Exception {
        PlayerService.url.set(0, "http://music-search.example/slow.mp3");
        // The provider sleeps 500 ms before answering, so the slow url takes half a second to
        // open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { }
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        Player player = openPlayer();
        // Previous then next with no wait between, so the move back to index 0 is still opening
        // when the move to index 1 is asked for.
        player.findViewById(R.id.button1).performClick();
        player.findViewById(R.id.button2).performClick();
        awaitPlayed();
        awaitPlayed();
        // The later pick must win: index 1, its url and playback, not the slow index 0.
        assertEquals(1, service.position);
        assertEquals(DataSource.toDataSource(PlayerService.url.get(1)), shadowOf(PlayerService.mPlayer).getDataSource());
        assertTrue(PlayerService.mPlayer.isPlaying());
    }

    @Test
    public void destroyCancelsTheNotificationAndReleasesThePlayer() {
        // Kept because destroy clears the static field, yet its final state still needs checking.
        MediaPlayer player = PlayerService.mPlayer;
        controller.destroy();
        assertNull(shadowOf(notifications()).getNotification(1));
        assertNull(PlayerService.mPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
    }
}
