/*
 * Robolectric tests for PlayerActivity, started with the same extras the library sends. open only
 * builds the activity; play also runs the surface callbacks through the shadow's
 * FakeSurfaceHolder, which is the host's step that starts playback. waitFor idles the main looper
 * in a loop so the player's timers can advance. close in @After finishes and destroys the player,
 * and tests that restart the player call it by hand. Settings go into the default preferences
 * before play reads them.
 */
package com.garsalor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;

    /** Starts the player as the library does. */
    private PlayerActivity open(String file, boolean online) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("IMPORTED_FILE", file).putExtra("MEDIA_TITLE", "Clip").putExtra("MEDIA_ISONLINE", online);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return player = controller.get();
    }

    /** The host's part: the surface is created and sized, which starts playback. */
    private PlayerActivity play(String name) throws Exception {
        open(TestMedia.get(name).getPath(), false);
        FakeSurfaceHolder holder = shadowOf(player.mSurfaceView).getFakeSurfaceHolder();
        // surfaceCreated first, then a size change, in the order a real surface reports them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
        return player;
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static int icon(View image) {
        // The resource the drawable was made from, so icons can be compared with R.drawable ids.
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Lets the player's timers run until done holds; false after ms. */
    private static boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms until done holds or the deadline passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    private static void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    @After
    public void close() {
        // Skips the teardown when no player was built or it is already destroyed.
        if (controller != null && !player.isDestroyed()) {
            player.finish();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensAVideoAndStartsOnTheFirstSurfaceChange() throws Exception {
        play("video.mp4");
        assertEquals("Clip", player.tTitle.getText().toString());
        assertEquals("4s", player.tDuration.getText().toString());
        assertEquals(4, player.sProgress.getMax());
        // A 320x240 video is decoded at full size.
        assertEquals(0, player.scale);
        assertTrue(player.mediaStarted);
        assertTrue(waitFor(2500, () -> player.sProgress.getProgress() >= 1));
        // Made again from saved state, it opens the same file.
        controller.recreate();
        player = controller.get();
        assertEquals("4s", player.tDuration.getText().toString());
    }

    @Test
    public void cutsTheDecodeSizeOnlyWithFastDecode() throws Exception {
        play("big.mp4");
        // The 1920-wide file is scaled with fast decode on, its default here.
        assertEquals(1, player.scale);
        assertEquals(1920, player.cwidth);
        // Ends the first player before the setting changes and a second one starts.
        close();
        setting("FULLHD_FAST_DECODE", false);
        play("big.mp4");
        assertEquals(0, player.scale);
    }

    @Test
    public void playsAudioOverTheLauncherIcon() throws Exception {
        open(TestMedia.get("song.mp3").getPath(), false);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        SurfaceHolder screen = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        for (SurfaceHolder.Callback callback : shadowOf(player.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(screen);
            callback.surfaceChanged(screen, PixelFormat.RGBA_8888, 320, 240);
        }
        // Audio-only media is drawn as the launcher icon.
        assertEquals(1, player.forceAudio);
        assertTrue(shadowOf(canvas).getDescription().contains("mipmap/ic_launcher"));
        assertEquals("2s", player.tDuration.getText().toString());
        assertEquals(2, player.sProgress.getMax());
        assertTrue(player.mediaStarted);
    }

    @Test
    public void opensAnOnlineStream() throws Exception {
        final byte[] video = Files.readAllBytes(TestMedia.get("video.mp4").toPath());
        // Port 0 on loopback lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(video); }
        });
        server.start();
        try {
            // An online stream gets its duration and size without the surface step.
            open("http://localhost:" + server.getAddress().getPort() + "/video.mp4", true);
            assertTrue(player.mediaIsOnline);
            assertEquals("4s", player.tDuration.getText().toString());
            assertEquals(320, player.cwidth);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFileThatCannotBeOpenedOnlyToasts() throws Exception {
        open(TestMedia.get("broken.mp4").getPath(), false);
        assertEquals(player.getString(R.string.init_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", player.tDuration.getText().toString());
        // After the failure the duration stays empty and the seek bar keeps its default maximum of
        // 100.
        assertEquals(100, player.sProgress.getMax());
    }

    @Test
    public void playPausesAndClosesItselfAtTheEnd() throws Exception {
        play("video.mp4");
        touch(player.iPlay);
        // The first touch pauses and shows the play icon; the second resumes.
        assertEquals(R.drawable.ic_play, icon(player.iPlay));
        touch(player.iPlay);
        assertEquals(R.drawable.ic_pause, icon(player.iPlay));
        assertTrue(waitFor(2500, () -> player.sProgress.getProgress() >= 1));
        // The four-second video plays to its end, the player finishes and its progress resets to
        // 0.
        assertTrue(waitFor(5000, () -> player.isFinishing()));
        assertEquals(0, player.sProgress.getProgress());
    }

    @Test
    public void seeksWithTheSeekBar() throws Exception {
        play("video.mp4");
        shadowOf(player.sProgress).getOnSeekBarChangeListener().onProgressChanged(player.sProgress, 2, true);
        // A user change to 2, then the end of tracking, seeks to two seconds; the text may already
        // read 3s.
        shadowOf(player.sProgress).getOnSeekBarChangeListener().onStopTrackingTouch(player.sProgress);
        assertTrue(waitFor(1500, () -> player.sProgress.getProgress() >= 2));
        assertTrue(player.tProgress.getText().toString().startsWith("2s") || player.tProgress.getText().toString().startsWith("3s"));
    }

    @Test
    public void nextAndPreviousCloseWithTheirCommand() throws Exception {
        play("video.mp4");
        touch(player.iNext);
        Intent result = shadowOf(player).getResultIntent();
        assertTrue(player.isFinishing());
        // The result is what MainActivity.onActivityResult reads: RESULT_OK with NEXT_COMMAND true
        // and PREV_COMMAND false.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(result.getBooleanExtra("NEXT_COMMAND", false) && !result.getBooleanExtra("PREV_COMMAND", true));
        close();
        play("video.mp4");
        touch(player.iPrev);
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("PREV_COMMAND", false));
    }

    @Test
    public void togglesTheSoundAndTheLock() throws Exception {
        play("video.mp4");
        touch(player.iDisableAudio);
        assertEquals(R.drawable.ic_sound, icon(player.iDisableAudio));
        touch(player.iDisableAudio);
        assertEquals(R.drawable.ic_mute, icon(player.iDisableAudio));
        touch(player.iLock);
        assertEquals(R.drawable.ic_unlock, icon(player.iLock));
        // Locking disables the controls, and unlocking enables them again.
        assertFalse(player.iPlay.isEnabled() || player.sProgress.isEnabled() || player.iResize.isEnabled());
        touch(player.iLock);
        assertTrue(player.iPlay.isEnabled() && player.sProgress.isEnabled());
    }

    @Test
    public void rotatesInPlace() throws Exception {
        play("video.mp4");
        touch(player.iRotate);
        // Rotate requests landscape; after the configuration change the controller still holds the
        // same instance.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(player == controller.get() && player.landScape);
    }

    @Test
    public void resizeCyclesTheSevenModes() throws Exception {
        play("video.mp4");
        // The expected size after each of the seven taps; the last one returns to the original
        // mode.
        int[][] sizes = {{320, 240}, {320, 240}, {626, 470}, {320, 180}, {320, 240}, {320, 470}, {320, 240}};
        for (int[] size : sizes) {
            touch(player.iResize);
            assertEquals(size[0] + "x" + size[1], player.gwidth + "x" + player.gheight);
            assertEquals(View.VISIBLE, player.lInfoBox.getVisibility());
        }
        assertEquals(player.getString(R.string.mode_original), player.tInfo.getText().toString());
        // Rotated before the decor is laid out again: its sides are swapped, fit horizontally
        // takes the landscape width.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        touch(player.iResize);
        touch(player.iResize);
        // Two more taps after the rotation fit horizontally to the landscape width.
        assertEquals("470x352", player.gwidth + "x" + player.gheight);
    }

    @Test
    public void aTapShowsTheToolsAndTheyHideAgain() throws Exception {
        play("video.mp4");
        // A tap in the middle of the screen shows the tools.
        player.onTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 200));
        player.onTouchEvent(event(MotionEvent.ACTION_UP, 160, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, player.rTools.getVisibility());
        // They hide again by themselves within six seconds.
        assertTrue(waitFor(6000, () -> player.rTools.getVisibility() == View.GONE));
    }

    @Test
    public void dragsChangeVolumeAndBrightnessOnlyWithTouchCommands() throws Exception {
        // Starts the system brightness at 128 of 255.
        android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, 128);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        setting("USE_PLAYER_TOUCH_COMMANDS", false);
        play("video.mp4");
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        drag(300);
        drag(20);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A negative screenBrightness leaves the window on the system brightness, so the drags
        // changed nothing.
        assertTrue(player.getWindow().getAttributes().screenBrightness < 0);
        close();
        setting("USE_PLAYER_TOUCH_COMMANDS", true);
        play("video.mp4");
        drag(300);
        // A drag on the right raises the volume by 4 steps; a drag on the left adds 100/320 to the
        // 128/255 starting brightness.
        assertEquals(volume + 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(player.getString(R.string.info_audio), player.tInfo.getText().toString());
        drag(20);
        assertEquals(128 / 255f + 100 / 320f, player.getWindow().getAttributes().screenBrightness, 0.01);
        assertEquals(player.getString(R.string.info_brightness), player.tInfo.getText().toString());
    }

    /** Drags 100 px up at x, in four moves: 100 / 320 of the range. */
    private void drag(float x) {
        player.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, 300));
        // Four moves, at y 275, 250, 225 and 200.
        for (int y = 275; y >= 200; y -= 25) player.onTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
        player.onTouchEvent(event(MotionEvent.ACTION_UP, x, 200));
    }

    @Test
    public void stopAndRestartFromTheLayoutButtons() throws Exception {
        play("video.mp4");
        LinearLayout buttons = (LinearLayout) player.iPlay.getParent();
        Button stop = null, restart = null;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            // The stop and restart buttons are found by their text in the play button's row.
            if (child instanceof Button && ((Button) child).getText().equals(player.getString(R.string.stop))) stop = (Button) child;
            if (child instanceof Button && ((Button) child).getText().equals(player.getString(R.string.restart))) restart = (Button) child;
        }
        assertTrue(waitFor(3000, () -> player.sProgress.getProgress() >= 2));
        stop.performClick();
        // Stop disables the seek bar; restart sets progress back to 0, and it reaches one second
        // again.
        assertTrue(player.hasStopped && !player.sProgress.isEnabled());
        restart.performClick();
        assertEquals(0, player.sProgress.getProgress());
        assertTrue(waitFor(2500, () -> player.sProgress.getProgress() == 1 && player.tProgress.getText().toString().equals("1s")));
    }

    @Test
    public void leavingWithoutFinishingLeavesItPaused() throws Exception {
        play("video.mp4");
        controller.pause().stop();
        // Pausing and stopping the activity pauses playback and shows the play icon.
        assertFalse(player.playing);
        assertEquals(R.drawable.ic_play, icon(player.iPlay));
        // Back to it, still paused, and away again.
        controller.restart().resume().pause().stop();
        assertFalse(player.playing || player.isFinishing());
        assertEquals(R.drawable.ic_play, icon(player.iPlay));
    }

    @Test
    public void backStopsThePlayer() throws Exception {
        play("video.mp4");
        // The back key is consumed, and the player ends as finishing with activityFinish set.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        controller.pause().stop();
        assertTrue(player.isFinishing() && player.activityFinish);
    }

    @Test
    public void keepsTheScreenOnOnlyWhenSet() throws Exception {
        play("video.mp4");
        // Keeping the screen on is the default; with KEEP_SCREEN_ON off the flag is absent.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        close();
        setting("KEEP_SCREEN_ON", false);
        play("video.mp4");
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
