/*
 * Runs a two-finger "scan" screen in which two touch boxes must each be held until a sliding
 * scanner image finishes its sweep. Both boxes share one `animating` flag, so only one sweep can
 * run at a time, and each side records its own start time. An animation end counts as a successful
 * scan only when at least 2400 ms passed since its start and the other side is idle. A counted
 * side vibrates, shows a random fingerprint image and ignores further touches. Once both sides
 * count, a heart appears and then the result screen opens with the two names.
 */
package com.rennenia.fingerprintlovescanner.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.activity.ResourceIdProvider;
import com.rennenia.applib.activity.ThemedActivity;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.R;
import com.rennenia.fingerprintlovescanner.logic.Values;

public class ScanActivity extends ThemedActivity implements ResourceIdProvider {

    private ImageView scanBox1Image;
    private ImageView scanBox2Image;
    private String firstName;
    private String secondName;
    /**
     * Once true, the matching box ignores new presses. Both being true is what triggers the heart
     * and the result screen in showFingerprint.
     */
    private boolean leftDone = false;
    private boolean rightDone = false;
    private TranslateAnimation animBox1;
    private TranslateAnimation animBox2;
    /**
     * Shared by both boxes, so a press on one box cannot start a sweep while the other box is
     * sweeping. It is set when an animation starts and cleared when it ends or in onPause.
     */
    private boolean animating = false;
    /**
     * A value of -1 means that side has no timed sweep in progress. Otherwise it holds the
     * wall-clock start in milliseconds that onAnimationEnd subtracts from.
     */
    long startTimeLeft = -1, startTimeRight = -1;
    private SoundPool soundPool;
    private int soundId;
    protected boolean soundLoaded;
    private ImageView heartImage;
    /**
     * A value of 0 means no scan sound is playing. It keeps a second play call from stacking a
     * second stream and is reset after each stop.
     */
    private int streamId = 0;
    private TextView heartText;
    private int unusedCounter = 0;


    private void initViews() {
        firstName = getIntent().getStringExtra("FIRST_NAME");
        secondName = getIntent().getExtras().getString("SECOND_NAME");
        heartImage = (ImageView) findViewById(R.id.scan_heart_image);
        heartImage.setVisibility(View.INVISIBLE);
        heartText = (TextView) findViewById(R.id.scan_heart_texts);
        heartText.setVisibility(View.INVISIBLE);
        Typeface font = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");
        TextView label1 = (TextView) findViewById(R.id.scan_name1);
        label1.setTypeface(font);
        label1.setText(firstName);
        TextView label2 = (TextView) findViewById(R.id.scan_name2);
        label2.setTypeface(font);
        label2.setText(secondName);
        TextView lblText = (TextView) findViewById(R.id.scan_descr);
        lblText.setTypeface(font);
        lblText.setText(R.string.activity_scan_instruction);
        heartText = (TextView) findViewById(R.id.scan_heart_texts);
        heartText.setTypeface(font);
        heartText.setText(R.string.activity_scan_text);


        scanBox1Image = (ImageView) findViewById(R.id.scaner_box1);
        scanBox2Image = (ImageView) findViewById(R.id.scaner_box2);
        // The offsets are fractions of the image's own size. X stays at 0 and Y goes from 0 to
        // 0.89, so the scanner slides down by 89% of its height.
        animBox1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.89f);
        animBox1.setDuration(Values.SCAN_TIME);
        animBox1.setAnimationListener(new TranslateAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Only a start that finds no sweep running records the time and claims the shared
                // flag.
                if (!animating) {
                	AppLibUtils.setVolume(0.6f, 0.6f);
                    startTimeLeft = System.currentTimeMillis();
                    animating = true;

                    // Play is skipped until SoundPool reports the sample loaded, or when the app's
                    // sound setting is off. The arguments give full left and right volume,
                    // priority 1, no loop and normal rate.
                    if (soundLoaded && AppLibUtils.isSoundEnabled(getApplicationContext())) {
                        if (streamId == 0) {
                            streamId = soundPool.play(soundId, 1, 1, 1, 0, 1f);
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                soundPool.stop(streamId);
                streamId = 0;
                // Elapsed time stays 0 when startTimeLeft was already reset, for example by
                // onPause. The end then never counts. Example: started at 5000 and ended at 5900
                // gives 900, which is below 2400, so no scan.
                long elapsedMillis = 0;
                if (startTimeLeft != -1) {
                    elapsedMillis = System.currentTimeMillis()
                            - startTimeLeft;
                }
                animating = false;
                Log.i("Start_tima", "" + startTimeLeft);
                // the scan counts only if the finger stayed down for almost the whole animation
                if (elapsedMillis >= 2400 && startTimeRight == -1) {
                	AppLibUtils.setVolume(1f,1f);
                    leftDone = true;
                    AppLibUtils.vibrate(getApplicationContext(), 300);
                    showFingerprint(0);
                }
                // Clearing the start lets the next press be timed afresh. It also lets the right
                // side's end check see this side as idle.
                startTimeLeft = -1;
            }
        });
        animBox2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.89f);
        animBox2.setDuration(Values.SCAN_TIME);
        animBox2.setAnimationListener(new TranslateAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (!animating) {
                	AppLibUtils.setVolume(0.6f, 0.6f);
                    startTimeRight = System.currentTimeMillis();
                    animating = true;

                    if (soundLoaded && AppLibUtils.isSoundEnabled(getApplicationContext())) {
                        if (streamId == 0) {
                            streamId = soundPool.play(soundId, 1, 1, 1, 0, 1f);
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                soundPool.stop(streamId);
                streamId = 0;
                long elapsedMillis = 0;
                if (startTimeRight != -1) {
                    elapsedMillis = System.currentTimeMillis()
                            - startTimeRight;
                }
                animating = false;
                // Mirrors the left side: a right scan counts only after a long enough hold while
                // no left sweep has a start time.
                if (elapsedMillis >= 2400 && startTimeLeft == -1) {
                	AppLibUtils.setVolume(1f,1f);
                    rightDone = true;
                    AppLibUtils.vibrate(getApplicationContext(), 300);
                    showFingerprint(1);
                }
                startTimeRight = -1;
            }
        });

        final RelativeLayout box1 = (RelativeLayout) findViewById(R.id.scan_box1);
        box1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A press starts a sweep only if no sweep is running and this side is not yet
                // scanned. reset rewinds the animation so each press sweeps from the top.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && animating == false && leftDone == false) {
                    animBox1.reset();
                    scanBox1Image.setVisibility(View.VISIBLE);
                    scanBox1Image.setAnimation(animBox1);
                    animBox1.start();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    animBox1.cancel();
                    animBox1.reset();
                    scanBox1Image.clearAnimation();
                    scanBox1Image.setVisibility(View.INVISIBLE);
                    scanBox1Image.invalidate();
                }
                // Returning true consumes ACTION_DOWN, which Android requires before it delivers
                // the following ACTION_UP to this listener.
                return true;
            }
        });

        final RelativeLayout box2 = (RelativeLayout) findViewById(R.id.scan_box2);
        box2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && animating == false && rightDone == false) {
                    animBox2.reset();
                    scanBox2Image.setVisibility(View.VISIBLE);
                    scanBox2Image.setAnimation(animBox2);
                    animBox2.start();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    animBox2.cancel();
                    animBox2.reset();
                    scanBox2Image.clearAnimation();
                    scanBox2Image.setVisibility(View.INVISIBLE);
                    scanBox2Image.invalidate();
                }
                return true;
            }
        });
    }

    private void loadScanSound() {
        // The hardware volume keys then adjust the music stream, which is the stream the scan
        // sound plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Allows up to 3 simultaneous streams on the music stream. The last argument is the
        // sample-rate quality.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The load status is not checked, so any completed load enables playback in the
                // animation listeners.
                soundLoaded = true;
            }
        });
        // The returned id is what play uses. Loading is asynchronous, so soundLoaded stays false
        // until the listener above runs.
        soundId = soundPool.load(this, R.raw.scan, 1);

    }

    private void showFingerprint(int side) {
        // Math.random() is in [0,1), so number is 0 to 9. Values 1 to 9 pick the same-numbered
        // image, and 0 falls to the default image 10, giving each of the ten images a 1 in 10
        // chance. Example: 0.37 gives 3, which picks image_fingerprint_3.
        int number = (int) (Math.random() * 10);
        ImageView print;
        if (side == 0) {
            print = (ImageView) findViewById(R.id.fingerprint1);
        } else {
            print = (ImageView) findViewById(R.id.fingerprint2);
        }
        switch (number) {
            case 1:
                print.setBackgroundResource(R.drawable.image_fingerprint_1);
                break;
            case 2:
                print.setBackgroundResource(R.drawable.image_fingerprint_2);
                break;
            case 3:
                print.setBackgroundResource(R.drawable.image_fingerprint_3);
                break;
            case 4:
                print.setBackgroundResource(R.drawable.image_fingerprint_4);
                break;
            case 5:
                print.setBackgroundResource(R.drawable.image_fingerprint_5);
                break;
            case 6:
                print.setBackgroundResource(R.drawable.image_fingerprint_6);
                break;
            case 7:
                print.setBackgroundResource(R.drawable.image_fingerprint_7);
                break;
            case 8:
                print.setBackgroundResource(R.drawable.image_fingerprint_8);
                break;
            case 9:
                print.setBackgroundResource(R.drawable.image_fingerprint_9);
                break;
            default:
                print.setBackgroundResource(R.drawable.image_fingerprint_10);
                break;
        }
        // both fingers scanned: show the heart, then open the result screen
        if (leftDone && rightDone) {
            Log.i("SCANNIG", "DONE");
            // Both runnables are posted at the same moment. The heart shows at 300 ms and is
            // hidden at 2300 ms, so it stays visible for about 2 seconds.
            heartImage.getHandler().postDelayed(new Runnable() {
                public void run() {
                    Log.i("SCANNIG", "DONE_VISIBLE");
                    heartImage.setVisibility(View.VISIBLE);
                    heartText.setVisibility(View.VISIBLE);
                }
            }, 300);

            heartImage.getHandler().postDelayed(new Runnable() {
                public void run() {
                    Log.i("SCANNIG", "DONE_VISIBLE");
                    heartImage.setVisibility(View.INVISIBLE);
                    heartText.setVisibility(View.INVISIBLE);
                    Context ctx = getApplicationContext();
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context rather than this activity. A screen already left by
                    // back opens no result.
                    if (!isFinishing())
                        ctx.startActivity(new Intent(ctx, ResultActivity.class).putExtra("FIRST_NAME", firstName).putExtra("SECOND_NAME", secondName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    soundActive = false;
                    finish();

                }
            }, 2300);
        }
    }

    /**
     * Reports to ThemedActivity that background sound is wanted on this screen.
     */
    @Override
protected boolean isBackgroundSoundEnabled() {
		return true;
	}

	@Override
    public void onBackPressed() {
        // Back opens MainActivity explicitly and finishes this screen, so the scan progress is
        // dropped.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        soundActive = false;
        finish();
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up its views.
        setContentView(R.layout.activity_scan);
        initViews();
        loadScanSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the sound samples and streams held by the pool created in loadScanSound.
        soundPool.release();
    }

    /**
     * Supplies the raw resource id requested through ResourceIdProvider.
     */
    @Override
	public int getResourceId() {
		return R.raw.background;
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Clearing the start times makes any animation end that arrives after leaving the screen
        // compute 0 elapsed ms, so it is not counted. Clearing animating lets a new press start on
        // return.
        startTimeRight = -1;
        startTimeLeft = -1;
        animating = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides and rewinds both scanners so no half-finished sweep is shown on return. This
        // relies on onCreate having built the animations and views first, which Android guarantees
        // because onCreate precedes onResume.
        animBox1.cancel();
        animBox1.reset();
        scanBox1Image.clearAnimation();
        scanBox1Image.setVisibility(View.INVISIBLE);
        scanBox1Image.invalidate();
        animBox2.cancel();
        animBox2.reset();
        scanBox2Image.clearAnimation();
        scanBox2Image.setVisibility(View.INVISIBLE);
        scanBox2Image.invalidate();
        startTimeLeft = -1;
        startTimeRight = -1;
    }

}
