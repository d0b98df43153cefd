/*
 * Records a microphone message to a newly created media file, lets the user play it back, and
 * returns its Uri to the calling activity as the result. Button clicks drive a small state machine
 * held in the recording, recorded and playing flags: clickRecord starts a MediaRecorder or hands
 * off to stopRecording, clickPlay starts or stops a MediaPlayer on the recorded file, and
 * clickUpload finishes with RESULT_OK. The recorder's max-duration info event and the player's
 * completion event reuse those same stop paths. One timer Runnable shows elapsed time for
 * whichever of the two is active. onPause stops both, and a non-cancelled result from the library
 * picker is passed back to the caller, which closes this activity.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrato.core.ICallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AlertHelper;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.core.MediaHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RecordAudioActivity extends BaseActivity implements MediaRecorder.OnInfoListener, MediaPlayer.OnCompletionListener {

    Button buttonLibrary;
    ImageButton buttonRecord;
    ImageButton buttonPlay;
    ImageButton buttonUpload;
    TextView txtTimer;

    /**
     * Limits the duration alert in onPostResume to one showing; as an instance field it starts
     * false again whenever the activity is recreated.
     */
    private Boolean durationMessageShown = false;
    /**
     * Built once in onCreate from the customer's maximum message duration and inserted into the
     * alert text.
     */
    private String formatedDuration;

    /**
     * recording is true only between a successful recorder.start and stopRecording; recorded
     * becomes true at the first stop and never goes back to false, which is what enables play and
     * upload.
     */
    Boolean recording = false;
    Boolean recorded = false;
    /**
     * Uptime base for the timer, shared by recording and playback; clickRecord stops playback
     * before recording, and clickPlay refuses to run while recording, so the two never use it at
     * once.
     */
    long timeLaunchRecord = 0;

    /**
     * Created during field initialisation on the main thread, so it posts the timer Runnable to
     * the main looper, where it may update views.
     */
    Handler timerHandler = new Handler();
    MediaPlayer mediaPlayer;
    Boolean playing = false;

    /**
     * Non-null only while recording; recordUri keeps the file location after the recorder is
     * released, for playback and upload.
     */
    MediaRecorder recorder;
    Uri recordUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_audio);

        // Keep device awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        buttonRecord = (ImageButton) findViewById(R.id.button_record);
        buttonPlay = (ImageButton) findViewById(R.id.button_play);
        buttonUpload = (ImageButton) findViewById(R.id.button_upload);
        buttonLibrary = (Button) findViewById(R.id.button_library);
        txtTimer = (TextView) findViewById(R.id.timer_text);

        /* Set listeners */
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clickRecord();
            }
        });
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPlay();
            }
        });
        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickUpload();
            }
        });

        buttonLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickLibrary();
            }
        });

        // Create formatted duration message
        long totalDurationInMinutes = AppManager.getInstance().getLoggedCustomer().getCustomerRights().getMaxMessageDuration();

        // Splits the limit into whole hours and leftover minutes: 90 gives hours 1 and minutes 30,
        // so the text is the hour plural, a space, then the minute plural; 120 gives hours 2 and
        // minutes 0, so only the hour plural is used.
        long hours = TimeUnit.MINUTES.toHours(totalDurationInMinutes);
        long minutes = totalDurationInMinutes - TimeUnit.HOURS.toMinutes(hours);
        if (hours != 0) {
            formatedDuration = getResources().getQuantityString(R.plurals.text_hour, (int) hours, (int) hours);
        }
        // The hours == 0 clause makes sure the text is set even for a 0-minute limit, where the
        // minute plural is built with 0.
        if (minutes != 0 || hours == 0) {
            formatedDuration = (hours != 0 ? formatedDuration + " " : "") + getResources().getQuantityString(R.plurals.text_minute, (int) minutes, (int) minutes);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // onPostResume runs after every resume, so the flag is what limits the alert to one
        // showing. The upgrade callback opens the subscribe URL in a browser and calls
        // invalidateLoggedCustomer; the continue button has no callback.
        if (!durationMessageShown) {
            // Duration alert
            AlertHelper.displayTwoButtonAlert(activityHelper.getParentActivity(), getString(R.string.alert_message_create_rec_duration_limit, formatedDuration), getString(R.string.alert_upgrade), new ICallback() {

                @Override
                public void call(Object... params) {
                    activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
                    AppManager.getInstance().invalidateLoggedCustomer();
                }

            }, getString(R.string.alert_continue), null);

            durationMessageShown = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the player and recorder when the activity leaves the foreground; stopping a
        // recording here still marks it as recorded, so it can be played or uploaded after
        // returning.
        if (playing) {
            stopAudioPlayback();
        }
        if (recording) {
            stopRecording();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forward any non-cancelled result to the parent and close
        if (resultCode != RESULT_CANCELED) {
            // Results here come from the picker opened by clickLibrary; the picked data is passed
            // back unchanged.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Click Record button
     */
    private void clickRecord() {
        if (!recording) {

            // Playback must stop first because it shares the timer Runnable and timeLaunchRecord
            // with recording.
            if (playing)
                stopAudioPlayback();

            /* Disable buttons and change images */
            buttonPlay.setEnabled(false);
            // Play and upload stay disabled, with their alternate images, until stopRecording
            // enables them again.
            buttonPlay.setImageResource(R.drawable.video_play_50);
            buttonUpload.setEnabled(false);
            buttonLibrary.setVisibility(View.GONE);
            buttonUpload.setImageResource(R.drawable.video_upload_50);
            buttonRecord.setImageResource(R.drawable.video_stop);
            txtTimer.setVisibility(View.VISIBLE);

            // If this returns null, the recorder is still configured with a null path, but
            // prepared stays false below, so recording never starts.
            recordUri = MediaHelper.getOutputMediaFileUri(MediaHelper.MEDIA_TYPE_AUDIO, AppManager.getInstance().getAppConfig().getAppName());

            // MediaRecorder requires this order: audio source, then output format, then file and
            // encoder settings, then prepare and start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(recordUri != null ? recordUri.getPath() : null);
            recorder.setAudioEncodingBitRate(192 * 1024);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The limit is converted from minutes to milliseconds, for example 3 → 180000; when it
            // is reached, onInfo calls stopRecording.
            recorder.setMaxDuration(AppManager.getInstance().getLoggedCustomer().getCustomerRights().getMaxMessageDuration() * 60 * 1000);
            recorder.setOnInfoListener(this);

            // Set to true only if prepare succeeded and an output Uri exists.
            Boolean prepared = false;
            try {
                recorder.prepare();
                prepared = recordUri != null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (prepared) {
                recording = true;
                // Record
                recorder.start();
                // Start timer
                this.timeLaunchRecord = SystemClock.uptimeMillis();
                // A delay of 0 shows 00:00 straight away; the Runnable then posts itself again.
                timerHandler.postDelayed(updateTimerThead, 0);
            } else {
                // On failure the recorder is released and nulled so the next click builds a fresh
                // one, and the record button and library button are restored before the error
                // alert.
                recorder.release();
                recorder = null;
                buttonLibrary.setVisibility(View.VISIBLE);
                buttonRecord.setImageResource(R.drawable.video_rec);
                txtTimer.setVisibility(View.INVISIBLE);
                AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.error_application), getString(R.string.alert_ok), null);
            }
        }

        /* Recording in progress, stop it */
        else {
            // A second click while recording stops the recording.
            stopRecording();
        }
    }

    /**
     * Click library button
     */
    private void clickLibrary() {
        MediaHelper.pickAudio(this);
    }

    /**
     * Stop Recording
     */
    private void stopRecording() {
        // The guard makes repeat calls do nothing; this method is reached from the stop click,
        // onPause and onInfo.
        if (recording) {
            /* Reinit data */
            recording = false;
            recorded = true;

            // The timer is removed before the recorder is stopped so the last value shown stays
            // frozen.
            timerHandler.removeCallbacks(updateTimerThead);

            // Stop recording and release recorder
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }

            /* Enable buttons and change images */
            buttonPlay.setEnabled(true);
            buttonPlay.setImageResource(R.drawable.video_play);
            buttonUpload.setEnabled(true);
            buttonUpload.setImageResource(R.drawable.video_upload);
            buttonRecord.setImageResource(R.drawable.video_rec);
            txtTimer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Click "play"
     */
    private void clickPlay() {

        // Play only if file is here
        if (recorded && !recording) {

            // Not playing
            if (!playing) {
                // Releases any player still held before a new one is created.
                if (mediaPlayer != null)
                    stopAudioPlayback();

                buttonPlay.setImageResource(R.drawable.video_stop_white);

                mediaPlayer = new MediaPlayer();

                try {
                    // A failed setDataSource is only logged; prepare then fails as well and the
                    // not-prepared branch below cleans up.
                    mediaPlayer.setDataSource(recordUri.getPath());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Boolean prepared = false;
                try {
                    mediaPlayer.prepare();
                    prepared = true;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The player is released and the play image restored so the button can be pressed
                // again.
                if (!prepared) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    buttonPlay.setImageResource(R.drawable.video_play);
                    AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.error_application), getString(R.string.alert_ok), null);
                    return;
                }
                // The completion listener calls stopAudioPlayback when the file ends, resetting
                // the button and timer.
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(this);

                playing = true;
                txtTimer.setVisibility(View.VISIBLE);
                // Start timer
                this.timeLaunchRecord = SystemClock.uptimeMillis();
                // The timer restarts from 00:00 and counts playback time.
                timerHandler.postDelayed(updateTimerThead, 0);
            }
            // Playing, stop it
            else {
                stopAudioPlayback();
            }
        }
    }

    /**
     * Click "upload"
     */
    private void clickUpload() {
        // Returns the recorded Uri as the data of the Intent that started this activity; does
        // nothing until a recording has been stopped at least once.
        if (recorded) {
            getIntent().setData(recordUri);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Stop Audio
     */
    private void stopAudioPlayback() {
        // Works with a null player too, so it also resets the playing flag, the timer and the play
        // image when nothing is playing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
        txtTimer.setVisibility(View.INVISIBLE);
        timerHandler.removeCallbacks(updateTimerThead);
        buttonPlay.setImageResource(R.drawable.video_play);
    }

    // Runnable which show recording Timer
    private Runnable updateTimerThead = new Runnable() {

        // Shows elapsed whole seconds as mm:ss and runs again every 250 ms until removeCallbacks
        // is called: 125300 ms → 125 s → "02:05". Minutes are not capped at 59, so 3700 s shows
        // "61:40".
        public void run() {

            int intSeconds = (int) ((SystemClock.uptimeMillis() - timeLaunchRecord) / 1000);

            int intMinutes = intSeconds / 60;
            intSeconds = intSeconds % 60;

            // Display timer
            txtTimer.setText(String.format("%02d", intMinutes) + ":" + String.format("%02d", intSeconds));
            timerHandler.postDelayed(this, 250);
        }
    };

    /**
     * Acts only on the max-duration event while recording; other info codes are ignored.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

        // Recording stopped because time limit is exceeded
        if (recording && what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback reached the end, so the playing state is reset.
        stopAudioPlayback();
    }
}
