/*
 * Plays one media file full screen through a native engine and gives the caller back a
 * previous/next choice when it closes. onCreate reads the file path from the intent, loads the
 * media natively, sizes the decode, and wires the on-screen controls. The first surfaceChanged
 * hands the surface to the engine and starts playback through pauseProc, which is also the
 * play/pause toggle; a one-second MainTimerTask then polls native progress into the seek bar and
 * closes the screen when the media ends. Vertical drags on the right or left side change volume or
 * brightness, and a tap shows the controls, which hide again on a timer. resize() cycles aspect
 * modes and stores the chosen size in gwidth/gheight, which updateSurfaceView reuses after
 * rotation or when the controls hide.
 */
package com.garsalor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Period in milliseconds of the MainTimerTask that polls native progress.
     */
    private static final int DELAY_TIME = 1000;
    /**
     * Last raw touch position; -1 means no gesture is in progress.
     */
    private float mTouchY = -1.0F;
    private float mTouchX = -1.0F;
    private int mVolSave;
    /**
     * Kept as a float so small drags build up fractional steps before being cut to a whole volume
     * index.
     */
    private float mVol;
    private AudioManager mAudioManager;
    /**
     * True while the info box is visible; its hide timer checks this before hiding.
     */
    boolean infoBox = false;
    /**
     * Set to 1 once a drag in the current gesture has moved in a volume or brightness band, so the
     * finger release does not also toggle the controls.
     */
    int move_action = -1;
    /**
     * Maximum index of the music stream; scales drags and converts volume to a percentage.
     */
    private int mAudioMax;
    /**
     * Shorter screen side in pixels, set on the first touch; a drag this long moves volume through
     * its full range or brightness by 1.0.
     */
    private int mSurfaceYDisplayRange;
    /**
     * ACTION_TOOLS, set by a touch on the control bar, makes onTouchEvent ignore moves until a tap
     * release sets it back to -1.
     */
    int actionType = -1;
    private static final int ACTION_RESIZE = 1;
    private static final int ACTION_TOOLS = 2;
    /**
     * Starts at MODE_ORIGINAL, so the first resize press wraps to MODE_BEST_FIT (6 + 1 > 6 gives
     * 0).
     */
    int resizeMode = MODE_ORIGINAL;
    /**
     * Numbered in the order resize() steps through them; after MODE_ORIGINAL it wraps back to 0.
     */
    private static final int MODE_BEST_FIT = 0;
    private static final int MODE_FIT_HORIZONTAL = 1;
    private static final int MODE_FIT_VERTICAL = 2;
    private static final int MODE_16_9 = 3;
    private static final int MODE_4_3 = 4;
    private static final int MODE_FILL_SCREEN = 5;
    private static final int MODE_ORIGINAL = 6;
    /**
     * Video size as reported natively, before any fast-decode downscale; stays 0 for audio-only
     * files, and resize() then changes nothing.
     */
    int cwidth; //original
    int cheight;
    /**
     * Frame size picked by the last resize(); -1 until then, and updateSurfaceView uses the screen
     * size instead.
     */
    int gwidth = -1; //screen
    int gheight = -1;
    /**
     * While true, lock() has disabled the controls, and the polling task and playProc leave the
     * seek bar disabled.
     */
    boolean locked = false;

    RelativeLayout rMain;
    SurfaceView mSurfaceView;
    SharedPreferences preferences;
    Timer pUpdate;
    TextView tTitle;
    RelativeLayout rTools;
    ImageView iPlay;
    ImageView iPrev;
    ImageView iNext;
    ImageView iDisableAudio;
    ImageView iRotate;
    ImageView iResize;
    ImageView iLock;
    TextView tProgress;
    TextView tDuration;
    SeekBar sProgress;
    TextView tInfo;
    LinearLayout lInfoBox;
    View vProgress;
    Timer tInfoBox;
    /**
     * Milliseconds the info box stays up after its last update.
     */
    private static final int INFOBOX_TIMER_TICK = 2500;

    /**
     * The surface goes to the native side only once, on the first surfaceChanged.
     */
    boolean surfaceSet = false;
    /**
     * Only the first surfaceChanged starts playback; later ones, such as after rotation, only
     * resize.
     */
    boolean initialPlay = false;
    /**
     * Set by mediaStop so onStop does not stop the media a second time.
     */
    boolean hasStopped = false;
    boolean keepON;
    boolean fastHDDecode;
    boolean useTouchControls;

    /**
     * Chooses which side of the frame gets the navigation bar thickness added.
     */
    boolean landScape;

    /**
     * Whether the controls are shown; tap toggling and both auto-hide timers read and write it.
     */
    boolean showTools = false;
    /**
     * Auto-hide timer for the controls; replaced on every showTools call because a cancelled Timer
     * cannot be reused.
     */
    Timer tTools = new Timer();
    private static final int TOOLS_TIMER_TICK = 5000;

    /**
     * 1 when the decode is downscaled for large video; passed to setFastDecode and setup.
     */
    int scale = 0;
    int totalFrames;
    int mediaDuration;
    /**
     * pauseProc pauses on the next call when it is set.
     */
    boolean playing = true;
    /**
     * Second picked by the user's drag, applied on release; -1 means no seek is pending.
     */
    int lastSeekValue = -1;
    int currentFrame;
    double frameRate;
    boolean activityFinish = false;
    /**
     * True before the first start and after the end is reached; pauseProc then starts playback
     * instead of toggling it.
     */
    boolean mediaFinished = true;
    /**
     * True once playProc has run; pauseProc then restarts instead of starting, and the exit paths
     * know to call stop().
     */
    boolean mediaStarted = false;
    boolean canSearch = false;
    /**
     * Flipped by the audio button; each press passes 1 or 0 as the second argument of setVolume
     * and swaps the icon.
     */
    boolean mute = true;
    /**
     * File endings treated as audio only; matched in upper case or all lower case only, so a
     * mixed-case ending such as ".Mp3" is not matched.
     */
    String[] aMedias = {"AC3", "AAC", "FLAC", "M4A", "MP3", "MP2", "WAV", "WMA"};
    /**
     * 1 for an audio-only file; the native side gets it as audioOnly and the surface shows the
     * launcher icon instead of video.
     */
    int forceAudio = 0;

    long duration;
    /**
     * Media length in seconds, from either native duration getter.
     */
    double duration2;

    String mediaFile = null;
    String mediaTitle = null;
    boolean mediaIsOnline = false;


    static {
        // Runs once when the class is initialised, so every native method declared at the end is
        // bound before onCreate calls into it.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("codec");
        System.loadLibrary("player");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent status bar plus sticky immersive mode keep the video full screen; a swipe
        // shows the system bars only for a moment.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_player);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Read on every create: when made again from saved state, the intent still names the file.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mediaFile = extras.getString("IMPORTED_FILE");
            mediaFile = mediaFile.replaceAll("file://", "");
            mediaTitle = extras.getString("MEDIA_TITLE");
            mediaIsOnline = extras.getBoolean("MEDIA_ISONLINE");
            Log.e("Amaryl", "Wanna load: " + mediaFile);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // All three settings default to true when the user never changed them.
        keepON = preferences.getBoolean("KEEP_SCREEN_ON", true);
        fastHDDecode = preferences.getBoolean("FULLHD_FAST_DECODE", true);
        useTouchControls = preferences.getBoolean("USE_PLAYER_TOUCH_COMMANDS", true);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Seeds the float accumulator that changeVolume adds drag steps to.
        mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        rMain = (RelativeLayout) findViewById(R.id.rPlayer);
        rTools = (RelativeLayout) findViewById(R.id.rControls);
        // Returning true consumes every touch on the control bar, so it never reaches onTouchEvent
        // and cannot toggle the controls or change volume.
        rTools.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                actionType = ACTION_TOOLS;
                return true;
            }
        });
        tTitle = (TextView) findViewById(R.id.tTitle);
        tTitle.setText(mediaTitle);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        tProgress = (TextView) findViewById(R.id.tCurrentTime);
        tDuration= (TextView) findViewById(R.id.tDuration);
        sProgress = (SeekBar) findViewById(R.id.progressBar);
        //Disable until playback is being performed (not stopped)...
        sProgress.setEnabled(false);
        iPlay = (ImageView) findViewById(R.id.iPlay);
        iNext = (ImageView) findViewById(R.id.iNext);
        iPrev = (ImageView) findViewById(R.id.iPrev);
        iDisableAudio = (ImageView) findViewById(R.id.iDisableAudio);
        iRotate = (ImageView) findViewById(R.id.iRotate);
        iResize = (ImageView) findViewById(R.id.iResize);
        iLock = (ImageView) findViewById(R.id.iLock);
        lInfoBox = (LinearLayout) findViewById(R.id.lProgressInfo);
        tInfo= (TextView) findViewById(R.id.tInfoText);
        vProgress = findViewById(R.id.vprogress);
        // Acts on finger down and returns false, so the view's own handling still sees the rest of
        // the touch.
        iPlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    pauseProc();
                }
                return false;
            }
        });
        // Stops polling and the native media, then closes with RESULT_OK and NEXT_COMMAND true so
        // the caller can open the next item; mediaStarted is cleared so onStop does not stop
        // again.
        iNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    activityFinish = true;
                    pUpdate.cancel();
                    if(mediaStarted) {
                        stop();
                        mediaStarted = false;
                    }
                    //Finally close activity as result ok...
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("PREV_COMMAND",false);
                    returnIntent.putExtra("NEXT_COMMAND",true);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
                return false;
            }
        });
        // Same as the next button but returns PREV_COMMAND true.
        iPrev.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    activityFinish = true;
                    pUpdate.cancel();
                    if(mediaStarted) {
                        stop();
                        mediaStarted = false;
                    }
                    //Finally close activity as result ok...
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("PREV_COMMAND",true);
                    returnIntent.putExtra("NEXT_COMMAND",false);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
                return false;
            }
        });
        iDisableAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    if(mute) {
                        setVolume(0, 1);
                        mute = false;
                        iDisableAudio.setImageResource(R.drawable.ic_sound);
                    } else {
                        setVolume(0, 0);
                        mute = true;
                        iDisableAudio.setImageResource(R.drawable.ic_mute);
                    }
                }
                return false;
            }
        });
        // Requests the opposite of the tracked orientation; landScape itself is updated in
        // onConfigurationChanged.
        iRotate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    if(landScape){
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                return false;
            }
        });
        iResize.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                // Each call advances resizeMode by one and applies it; see resize().
                resize();
                actionType = ACTION_RESIZE;
                return false;
            }
        });
        // iLock is left out of lock(), so it stays usable and is the only way back to unlocked.
        iLock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if(!locked){
                    locked = true;
                    iLock.setImageResource(R.drawable.ic_unlock);
                    lock();
                } else {
                    locked = false;
                    iLock.setImageResource(R.drawable.ic_lock);
                    unlock();
                }
                return false;
            }
        });
        // Seeking happens only when the finger lifts, not on every change during the drag.
        sProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(lastSeekValue!=-1){
                    // A drag to the very end seeks one second before it: with a maximum of 300,
                    // seek(299).
                    if(lastSeekValue==sProgress.getMax()) { lastSeekValue--; }
                    seek(lastSeekValue);
                    lastSeekValue = -1; //Invalidate
                    // Disabled until the next polling tick re-enables it while playing and not
                    // locked.
                    sProgress.setEnabled(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int seekProgress,
                                          boolean fromUser) {
                if (fromUser) {
                    lastSeekValue = seekProgress;
                } else { //Disable if reached max...
                    // When polling sets the bar to its maximum, the bar is disabled so the end of
                    // the media cannot be dragged.
                    if(seekProgress == sProgress.getMax()) {
                        sProgress.setEnabled(false);
                    }
                }
            }
        });
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Audio-only files show the launcher icon as soon as the surface exists.
                if(forceAudio == 1) {
                    tryDrawing(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if(forceAudio == 0) {
                    // The native side gets the surface once; later changes only resize the frame
                    // through setVideoDim.
                    if (!surfaceSet) {
                        setSurface(holder.getSurface());
                        surfaceSet = true;
                    }
                    setVideoDim();
                } else {
                    tryDrawing(holder);
                }

                // Playback starts here rather than in onCreate, so it begins only once a surface
                // exists, and only the first time.
                if (!initialPlay) {
                    pauseProc();
                    initialPlay = true;
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Created here for playProc; mRestart builds a new one because the end-of-media path
        // cancels this one.
        pUpdate = new Timer();
        if(keepON){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Any matching ending marks the file as audio only; a name like "song.mp3" gives
        // forceAudio 1.
        for(int i=0; i<aMedias.length; i++) {
            if (mediaFile.endsWith("." + aMedias[i]) || mediaFile.endsWith("." + aMedias[i].toLowerCase())) {
                forceAudio = 1;
            }
        }
        int online = 0;
        if(mediaIsOnline) {
            online = 1;
        }
        // On failure only a toast is shown; the screen stays open with no duration or video size
        // set.
        if(initialize(mediaFile, online, forceAudio)==-1) {
            Toast.makeText(PlayerActivity.this, getString(R.string.init_error), Toast.LENGTH_LONG).show();
        } else {
            //HERE GO THE GETTERS@!!!!!!
            frameRate = getMediaFrameRate();
            duration2 = getMediaDuration2();
            // For example a getMediaDuration of 95,500,000 microseconds gives 95.5 seconds.
            if (duration2 < 0) { //If < 0 -> no second duration, take old duration 1..
                duration2 = getMediaDuration() / 1000000.0;
            }
            duration2 = Math.abs(duration2);
            // The cast to int truncates the seconds before multiplying: 95.5 s at 25 fps gives 95
            // * 25 = 2375.
            totalFrames = (int) ((int) duration2 * frameRate);
            // Truncated whole seconds become the seek bar maximum, so one bar step is one second.
            mediaDuration = (int) duration2;
            tDuration.setText(secondToTime(mediaDuration));
            sProgress.setMax(mediaDuration);
            if(forceAudio == 0) {
                int[] videoRes = getVideoRes();
                int width = videoRes[0];
                int height = videoRes[1];
                cwidth = width;
                cheight = height;
                // Only when both sides exceed 1080 is the decode size cut to 1080 wide with the
                // aspect kept. Height must be computed before width is overwritten: 3840x2160
                // gives 2160 * 1080 / 3840 = 607, so 1080x607. A 1920x1080 video is not scaled,
                // because its height is not above 1080. FULLHD_FAST_DECODE off keeps every size.
                if (fastHDDecode && width > 1080 && height > 1080) {
                    scale = 1;
                    height = height * 1080 / width;
                    width = 1080;
                    setFastDecode(scale);
                }
                // The surface buffer is fixed to the decode size and the native side is set up
                // with the same size; the frame layout then scales it on screen.
                SurfaceHolder holder = mSurfaceView.getHolder();
                holder.setFixedSize(width, height);
                setup(width, height, scale);
            }
        }

        // Seeds landScape from the current configuration; rotation later updates it in
        // onConfigurationChanged.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landScape = false;
        } else {
            landScape = true;
        }
        // The screen starts with controls, title and info box hidden.
        disableTools();
        showTools = false;
        hideInfoBox();
    }

    /**
     * Everything but iLock is disabled, which keeps a way to unlock.
     */
    private void lock() {
        //Disable everything aint the locker one!
        iPlay.setEnabled(false);
        iNext.setEnabled(false);
        iPrev.setEnabled(false);
        iDisableAudio.setEnabled(false);
        iRotate.setEnabled(false);
        iResize.setEnabled(false);
        sProgress.setEnabled(false);
    }

    private void unlock() {
        //Enable everything again
        iPlay.setEnabled(true);
        iNext.setEnabled(true);
        iPrev.setEnabled(true);
        iDisableAudio.setEnabled(true);
        iRotate.setEnabled(true);
        iResize.setEnabled(true);
        sProgress.setEnabled(true);
    }

    /**
     * dif is the pixel change in Y, positive downward, so it is negated: with a range of 1080 px
     * and a maximum of 15, a 72 px drag up adds 1.0 to mVol. The stored value is clamped into
     * 0..mAudioMax only when it is applied.
     */
    private void changeVolume(float dif) {
        if(!locked) {
            float delta = -(dif / mSurfaceYDisplayRange * mAudioMax);
            mVol += delta;
            int vol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
            if (delta != 0f) {
                setAudioVolume(vol);
            }
        }
    }

    private void setAudioVolume(int vol) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        // If the silent set did not take, the value is set again with FLAG_SHOW_UI so the system
        // volume panel appears.
        if(vol != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
        }
        // Integer percentage for the info bar: volume 7 of 15 gives 700 / 15 = 46.
        int resultant = vol*100/mAudioMax;
        showInfoBox(getString(R.string.info_audio), resultant, Color.BLUE);
    }

    private void changeBrightness(float delta) {
        if(!locked) {
            // A drag up across the whole display range adds 1.0, the full brightness scale.
            float deltaBri = -delta / mSurfaceYDisplayRange;
            float windowBrightness = getWindow().getAttributes().screenBrightness;
            // A negative window brightness means the window follows the system setting, so the
            // system value, 0 to 255, is read and turned into a 0..1 fraction.
            if (windowBrightness < 0) { //Not set
                try {
                    int current = android.provider.Settings.System.getInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS);
                    if (current != windowBrightness) {
                        windowBrightness = current / 255f;
                    }
                } catch (android.provider.Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The floor of 0.01 keeps the screen from going fully dark.
            float brightness = Math.min(Math.max(windowBrightness + deltaBri, 0.01f), 1);
            setWindowBrightness(brightness);
            // Rounded to a percentage for the info bar: 0.456 shows as 46.
            brightness = Math.round(brightness * 100);
            showInfoBox(getString(R.string.info_brightness), (int) brightness, Color.YELLOW);
        }
    }

    /**
     * Changes only this window's brightness, not the system setting.
     */
    private void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        Log.e("Amaryl", "Setting brightness to: " + Float.toString(brightness));
        getWindow().setAttributes(lp);
    }

    /**
     * Advances to the next mode and sizes the surface frame for it; the mode is advanced even when
     * the guard below skips the resize.
     */
    private void resize() {
        double videoHeight = 0;
        double videoWidth = 0;
        double viewHeight = 0;
        double viewWidth = 0;
        int alpha = 0;
        String infoTextS = "";
        resizeMode++;
        if(resizeMode>MODE_ORIGINAL) {
            resizeMode = 0;
        }
        viewWidth = getWindow().getDecorView().getWidth();
        viewHeight = getWindow().getDecorView().getHeight();
        int orientation = getResources().getConfiguration().orientation;
        // When the decor view's sides disagree with the reported orientation, as can happen before
        // layout catches up after a rotation, width and height are swapped.
        if((viewWidth > viewHeight && orientation == Configuration.ORIENTATION_PORTRAIT)||(viewWidth < viewHeight && orientation != Configuration.ORIENTATION_PORTRAIT)) { //Inverted...
            double tmp = viewWidth;
            viewWidth = viewHeight;
            viewHeight = tmp;
        }
        videoHeight = cheight;
        videoWidth = cwidth;
        double ratio = videoWidth/videoHeight;
        double winRatio = viewWidth/viewHeight;
        // Zero sizes, as with an audio-only file or a view not yet laid out, leave the frame and
        // the info box unchanged.
        if(videoHeight!=0 && videoWidth!=0 && viewWidth!=0 && viewHeight!=0){
            switch(resizeMode){
                case MODE_BEST_FIT:
                    //Here ratio must be x < winRatio
                    if(winRatio < ratio){
                        videoHeight = viewWidth/ratio;
                        videoWidth = viewWidth;
                    } else {
                        videoHeight = viewHeight;
                        videoWidth = ratio*viewHeight;
                    }
                    // The integer division makes 100/7 = 14, so the info bar shows 14, 28, 42, 56,
                    // 70, 84 or 100 for the modes.
                    alpha = 100/7;
                    infoTextS = getString(R.string.mode_bestfit);
                    break;
                case MODE_FIT_HORIZONTAL:
                    videoHeight = viewWidth/ratio;
                    videoWidth = viewWidth;
                    alpha = 100/7*2;
                    infoTextS = getString(R.string.mode_fithorizontally);
                    break;
                case MODE_FIT_VERTICAL:
                    videoHeight = viewHeight;
                    videoWidth = viewHeight*ratio;
                    alpha = 100/7*3;
                    infoTextS = getString(R.string.mode_fitvertically);
                    break;
                case MODE_16_9:
                    //Here ratio must be x < winRatio
                    if(winRatio < 16.0/9){
                        videoHeight = viewWidth/(16.0/9);
                        videoWidth = viewWidth;
                    } else {
                        videoHeight = viewHeight;
                        videoWidth = (16.0/9)*viewHeight;
                    }
                    alpha = 100/7*5;
                    infoTextS = getString(R.string.mode_16_9);
                    break;
                case MODE_4_3:
                    if(winRatio < 4.0/3){
                        videoHeight = viewWidth/(4.0/3);
                        videoWidth = viewWidth;
                    } else {
                        videoHeight = viewHeight;
                        videoWidth = (4.0/3)*viewHeight;
                    }
                    alpha = 100/7*6;
                    infoTextS = getString(R.string.mode_4_3);
                    break;
                case MODE_FILL_SCREEN:
                    videoHeight = viewHeight;
                    videoWidth = viewWidth;
                    alpha = 100/7*4;
                    infoTextS = getString(R.string.mode_fillscreen);
                    break;
                case MODE_ORIGINAL:
                    // Keeps videoWidth and videoHeight at the reported video size, so the frame
                    // shows it pixel for pixel.
                    alpha = 100;
                    infoTextS = getString(R.string.mode_original);
                    break;
            }
            FrameLayout rFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
            FrameLayout.LayoutParams rParams = (FrameLayout.LayoutParams) rFrame.getLayoutParams();
            // The navigation bar thickness is added on the side where the bar sits and a tenth of
            // it on the other: a 126 px bar in landscape adds 126 to the width and 12 to the
            // height.
            if(landScape) {
                rParams.width = (int) videoWidth + getNavBarHeight(PlayerActivity.this); //OK
                rParams.height = (int) videoHeight + getNavBarHeight(PlayerActivity.this)/10;
            } else {
                rParams.width = (int) videoWidth + getNavBarHeight(PlayerActivity.this)/10; //OK
                rParams.height = (int) videoHeight + getNavBarHeight(PlayerActivity.this);
            }
            rFrame.setLayoutParams(rParams);
            // Stored so later frame updates, after rotation or hiding the controls, keep this
            // mode's size.
            gwidth = (int) videoWidth;
            gheight = (int) videoHeight;
            //Info box...
            showInfoBox(infoTextS, alpha, Color.RED);
        }
    }

    /**
     * Handles gestures on the area outside the control bar: a tap toggles the controls and a
     * vertical drag in a side band changes volume or brightness.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DisplayMetrics screen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screen);

        if(mSurfaceYDisplayRange == 0)
            mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchY = event.getRawY();
            mTouchX = event.getRawX();
            move_action = -1;
        }

        else if (event.getAction() == MotionEvent.ACTION_UP) {
            mTouchY = mTouchX = -1;
            // A tap, or a drag in the middle band, toggles the controls; a drag that moved in a
            // side band does not.
            if(move_action != 1) { //If it was not a move then toggle tools...
                if(showTools) {
                    showTools = false;
                    disableTools();
                } else {
                    showTools = true;
                    showTools();
                }
                actionType = -1;
            }
            return true;
        }
        float y_changed = 0;
        // Ignored while a touch on the control bar has set ACTION_TOOLS.
        if (event.getAction() == MotionEvent.ACTION_MOVE && actionType != ACTION_TOOLS) {
            if (mTouchY != -1 && mTouchX != -1) {
                // Measured from the previous move event, so a drag counts its length once.
                y_changed = event.getRawY() - mTouchY;
                mTouchY = event.getRawY();
            }
            int xVar = (int) event.getRawX();

            //Right side controls volume, left side brightness
            if (xVar > screen.widthPixels * 3 / 5) {
                if (Math.abs(y_changed) > 0) {
                    if(useTouchControls){
                        changeVolume(y_changed);
                        disableTools();
                    }
                    // Set even when touch controls are off, so the drag still does not toggle the
                    // controls on release.
                    move_action = 1;
                }
            } else if (xVar < screen.widthPixels * 2 / 5) {
                if (Math.abs(y_changed) > 0) {
                    if(useTouchControls) {
                        changeBrightness(y_changed);
                        disableTools();
                    }
                    move_action = 1;
                }
            }
        }
        return true;
    }

    private void showToolsProc() {
        if(showTools) {
            showTools = false;
            disableTools();
        } else {
            showTools = true;
            showTools();
        }
    }

    /**
     * The bar's layout weight is set to the given value, so its length follows the percentage. The
     * hide timer is restarted on every call, so the box stays 2.5 s after the last change; the
     * task cancels its own timer on its first run, making the 100 ms period a single shot.
     */
    private void showInfoBox(String infoTextS, int alpha, int color) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vProgress.getLayoutParams();
        params.weight = alpha;
        vProgress.setLayoutParams(params);
        tInfo.setText(infoTextS);
        lInfoBox.setVisibility(View.VISIBLE);
        infoBox = true;
        vProgress.setBackgroundColor(color);
        tInfo.setTextColor(color);
        if(tInfoBox!=null) {
            tInfoBox.cancel();
        }
        tInfoBox = new Timer();
        tInfoBox.scheduleAtFixedRate( new TimerTask() {
            @Override
            public void run() {
                if(infoBox) {
                    hideInfoBox();
                    infoBox = false;
                }
                tInfoBox.cancel();
            }
        }, INFOBOX_TIMER_TICK, 100);
    }

    /**
     * Posted to the UI thread because the hide timer calls it from its own thread.
     */
    private void hideInfoBox(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lInfoBox.setVisibility(View.INVISIBLE);
                infoBox = false;
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { //On orientation change...
        super.onConfigurationChanged(newConfig);
        int resolution[] = getScreenRes(), width, height;
        width = resolution[0];
        height = resolution[1];
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
            landScape = false;
            updateSurfaceView(width, height);
            disableTools();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //landscape
            landScape = true;
            updateSurfaceView(width, height);
            disableTools();
        }
    }

    /**
     * Sizes the frame to the screen, or to the last resize() result if one was made.
     */
    private void setVideoDim() {
        int height, width;
        int resolution[] = getScreenRes();
        width = resolution[0];
        height = resolution[1];
        updateSurfaceView(width, height);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only finishes; stopping the native media is left to onStop.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume(){
        super.onResume();


    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        finish();
    }

    @Override
    protected void onStop(){
        super.onStop();
        //Stop and close activity only if really destroyed and not just "closed"
        if(isFinishing() && !hasStopped){
            activityFinish = true;
            pUpdate.cancel();
            if(mediaStarted) {
                stop();
            }
        } else if(playing) { //onPause's toggle resumed media the user had paused: pause it again
            pauseProc();
        }
    }

    /**
     * These public methods take a View so they fit android:onClick handlers declared in a layout.
     */
    public void mediaPlay(View v){
        pauseProc();
    }

    /**
     * Starts native playback and polls progress at once and then every DELAY_TIME ms on pUpdate.
     */
    private void playProc(){
        play();
        MainTimerTask mainTask = new MainTimerTask();
        pUpdate.scheduleAtFixedRate(mainTask, 0, DELAY_TIME);
        if(!locked) {
            sProgress.setEnabled(true);
        }
        mediaStarted = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Toggles through pauseProc: playing media is paused here, and onStop pauses again if this
        // call resumed it.
        pauseProc();
    }

    /**
     * A small state machine. While mediaFinished is true, the first call starts playback:
     * playProc() the first time, mRestart() if a start already happened. The call only does this
     * while progress is still 0. After that, while playing is set, the call pauses the media and
     * clears the flag; the next call resumes with play2().
     */
    public void pauseProc(){
        if(mediaFinished) {
            // Progress is reset to 0 when the end is reached, so a finished media can be started
            // again from here.
            if(sProgress.getProgress() == 0) { //If progress is 0 then media AINT played yet..
                if(mediaStarted) {
                    mRestart();
                } else {
                    playProc();
                }
                mediaFinished = false;
            }
        } else if(playing) {
            pause();
            playing = false;
            // The button shows the play icon while paused and the pause icon while playing.
            iPlay.setImageResource(R.drawable.ic_play);
        } else {
            play2();
            playing = true;
            iPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    public void playnstop(View v){
        pauseProc();
    }

    public void mediaRestart(View v){
        mRestart();
    }

    /**
     * Restarts the media natively from the start and polls on a new Timer, since the old one was
     * cancelled at the end and a cancelled Timer rejects new tasks.
     */
    private void mRestart() {
        restart();
        sProgress.setProgress(0);
        pUpdate = new Timer();
        MainTimerTask mainTask = new MainTimerTask();
        pUpdate.scheduleAtFixedRate(mainTask, 0, DELAY_TIME);
    }

    /**
     * Marks the stop so onStop does not stop again, and disables seeking.
     */
    public void mediaStop(View v){
        stop();
        hasStopped = true;
        sProgress.setEnabled(false);
    }

    /**
     * View changes run on the UI thread because the tools timer may call in from its thread. The
     * controls hide by themselves after TOOLS_TIMER_TICK ms; the task checks showTools, so a
     * manual hide before then leaves nothing for it to do.
     */
    private void showTools() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rTools.setVisibility(View.VISIBLE);
                tTitle.setVisibility(View.VISIBLE);
                iDisableAudio.setVisibility(View.VISIBLE);
                iRotate.setVisibility(View.VISIBLE);
                rMain.setSystemUiVisibility(View.VISIBLE);
                getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //Full Screen Exit
                hideInfoBox();
            }
        });
        if(tTools!=null) {
            tTools.cancel();
        }
        tTools = new Timer();
        tTools.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(showTools) {
                    disableTools();
                    showTools = false;
                }
                tTools.cancel();
            }
        }, TOOLS_TIMER_TICK, 100);
    }

    /**
     * Hides the controls, puts the window back into full screen with hidden navigation, and
     * resizes the frame, then cancels any pending auto-hide.
     */
    private void disableTools() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rTools.setVisibility(View.GONE);
                tTitle.setVisibility(View.GONE);
                iDisableAudio.setVisibility(View.GONE);
                iRotate.setVisibility(View.GONE);
                rMain.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //Hide navigation bar.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //Full Screen
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                //Resize surfaceview to support task & navigation
                int resolution[] = getScreenRes();
                int width = resolution[0];
                int height = resolution[1];
                updateSurfaceView(width, height);
            }
        });
        tTools.cancel();
    }

    /**
     * Each tick hops to the UI thread; -2 from getCurrentFrame or getMediaProgress skips that
     * tick, and nothing is updated while paused.
     */
    private class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentFrame = getCurrentFrame();
                    if(currentFrame!=-2) {
                        if(playing) {
                            if(!locked) {
                                sProgress.setEnabled(true);
                            }
                            double result = getMediaProgress();
                            if(result != -2) {
                                int second = (int) result;
                                // Only a fraction above 0.75 rounds up: 12.8 s shows as 13, 12.7 s
                                // as 12.
                                if (result - second > 0.75) {
                                    second++;
                                }
                                tProgress.setText(secondToTime(second));
                                // Progress only ever moves forward here; it is reset to 0
                                // below, on finish, and in mRestart().
                                if (sProgress.getProgress() <= second) {
                                    sProgress.setProgress(second);
                                }
                                if (isFinished() == 1) { //Catch end and closed by himself...
                                    // At the end, polling stops, the bar resets to 0, the media
                                    // counts as finished, and the screen closes without setting a
                                    // result.
                                    pUpdate.cancel();
                                    sProgress.setProgress(0);
                                    mediaFinished = true;
                                    if (!mediaFinished) { //Set true in case it's not (for detection on Activity return...
                                        mediaStarted = true;
                                    }

                                    finish();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * lockCanvas gives null when the surface cannot be drawn on; the draw is then skipped.
     */
    private void tryDrawing(SurfaceHolder holder) {
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        drawLauncherIcon(canvas);
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Clears to black, then stretches the icon over the whole canvas without keeping its aspect.
     */
    private void drawLauncherIcon(Canvas canvas) {
        Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        Bitmap scaled = Bitmap.createScaledBitmap(backgroundImage, canvas.getWidth(), canvas.getHeight(), true);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(scaled, 0, 0, null);
    }

    /**
     * Returns {width, height} of the default display, using getSize from API 13 and the older
     * getters before that.
     */
    private int[] getScreenRes() {
        Display display = getWindowManager().getDefaultDisplay();
        int width, height;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        return new int[] {width, height};
    }

    /**
     * A size chosen by resize() overrides the given one; the navigation bar padding follows the
     * same rule as in resize().
     */
    private void updateSurfaceView(int width, int height) {
        FrameLayout rFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        FrameLayout.LayoutParams rParams = (FrameLayout.LayoutParams) rFrame.getLayoutParams();
        if(gwidth != -1) {
            width = gwidth;
        }
        if(gheight != -1) {
            height = gheight;
        }
        if(landScape) {
            rParams.width = width + getNavBarHeight(PlayerActivity.this); //OK
            rParams.height = height + getNavBarHeight(PlayerActivity.this)/10;
        } else {
            rParams.width = width + getNavBarHeight(PlayerActivity.this)/10; //OK
            rParams.height = height + getNavBarHeight(PlayerActivity.this);
        }
        rFrame.setLayoutParams(rParams);
    }

    /**
     * A navigation bar is assumed only when there is neither a permanent menu key nor a back key.
     * Tablets use the bar height in both orientations, phones the bar width in landscape; 0 comes
     * back when there are hardware keys or the system dimension is not found.
     */
    private int getNavBarHeight(Context c) {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if(!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar

            Resources resources = getResources();

            int orientation = getResources().getConfiguration().orientation;
            int resourceId;
            if (isTablet(c)) {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }

            if (resourceId > 0) {
                return getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }


    /**
     * True for the large and xlarge screen size classes.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Remainder that is never negative for positive y: mod(-7, 60) gives 53 where % gives -7.
     */
    public int mod(int x, int y)
    {
        int result = x % y;
        return result < 0? result + y : result;
    }

    /**
     * Splits seconds with fixed units of 60 s, 60 min, 24 h, 7 days, 4 weeks per month and 12
     * months per year, then prints only the two or three largest units. 3725 gives 1 hour, 2
     * minutes, 5 seconds; 90061 gives 1 day and 1 hour, dropping the minute and second. Zero or
     * negative input gives an empty string.
     */
    public String secondToTime(int time) {
        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        int days = 0;
        int weeks = 0;
        int months = 0;
        int years = 0;
        String timeString = "";
        if(time>0) {
            if (time < 60) {
                timeString = timeString + Integer.toString(time) + getString(R.string.seconds);
            } else { //>=60 seconds
                seconds = mod(time, 60); //Rest
                time = (time - seconds) / 60;
                minutes = time;
                if (minutes >= 60) {
                    time = (minutes - mod(minutes, 60)) / 60;
                    minutes = mod(minutes, 60);
                    hours = time;
                    if (hours >= 24) {
                        time = (hours - mod(hours, 24)) / 24;
                        hours = mod(hours, 24);
                        days = time;
                        if (days >= 7) {
                            time = (days - mod(days, 7)) / 7;
                            days = mod(days, 7);
                            weeks = time;
                            if (weeks >= 4) {
                                time = (weeks - mod(weeks, 4)) / 4;
                                weeks = mod(weeks, 4);
                                months = time;
                                if (months >= 12) {
                                    time = (months - mod(months, 12)) / 12;
                                    months = mod(months, 12);
                                    years = time;
                                }
                            }
                        }
                    }
                }
                // Years or months print years, months and weeks; weeks alone print weeks and days;
                // otherwise days and hours, or hours, minutes and seconds.
                if (years > 0 || months > 0 || weeks > 0) {
                    if (years > 0 || months > 0) { //Only y, m and w
                        if (years > 0) {
                            timeString = timeString + Integer.toString(years) + " " + getString(R.string.years) + " ";
                        }
                        if (months > 0) {
                            timeString = timeString + Integer.toString(months) + " " + getString(R.string.months) + " ";
                        }
                        if (weeks > 0) {
                            timeString = timeString + Integer.toString(weeks) + " " + getString(R.string.weeks) + " ";
                        }
                    } else { //Only w and d
                        if (weeks > 0) {
                            timeString = timeString + Integer.toString(weeks) + " " + getString(R.string.weeks) + " ";
                        }
                        if (days > 0) {
                            timeString = timeString + " " + Integer.toString(days) + " " + getString(R.string.days);
                        }
                    }
                } else { //just d, h, m and s
                    if (days > 0) {
                        timeString = timeString + Integer.toString(days) + " " + getString(R.string.days) + " ";
                        if (hours > 0) {
                            timeString = timeString + Integer.toString(hours) + " " + getString(R.string.hours) + " ";
                         }
                    } else {
                        if (hours > 0) {
                            timeString = timeString + Integer.toString(hours) + getString(R.string.hours) + " ";
                        }
                        if (minutes > 0) {
                            timeString = timeString + Integer.toString(minutes) + getString(R.string.minutes) + " ";
                        }
                        if (seconds > 0) {
                            timeString = timeString + Integer.toString(seconds) + getString(R.string.seconds);
                        }
                    }
                }
            }
        }
        return timeString;
    }

    /**
     * Implemented in the native libraries loaded above; onCreate treats -1 from initialize as
     * failure.
     */
    private native int initialize(String media, int online, int audioOnly);
    private native int setFastDecode(int value);
    private native int setSurface(Surface surface);
    private native int setup(int width, int height, int scale);
    /**
     * -2 from this or getMediaProgress makes MainTimerTask skip the tick.
     */
    private native int getCurrentFrame();
    private native double getMediaProgress();
    private native int seek(int second);
    private native int play();
    private native int play2();
    private native int pause();
    private native int restart();
    private native int stop();
    private native int stop2();
    private native int countAndRender();
    private native long getMediaDuration(); //In microseconds!
    /**
     * A negative result means no value; onCreate then falls back to getMediaDuration.
     */
    private native double getMediaDuration2(); //In seconds!
    private native int getMediaFrameRate();
    private native int isFinished();
    /**
     * Read as {width, height} in onCreate.
     */
    private native int[] getVideoRes();
    private native int setVolume(int volume, int oldvolume);
}
