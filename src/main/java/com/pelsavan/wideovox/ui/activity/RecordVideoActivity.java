/*
 * Shows a live camera preview and records an MPEG-4 video with sound, returning the new file's Uri
 * to the caller as soon as recording stops. The camera is opened in onResume and released in
 * onStop or when recording finishes, and CameraPreview is told about every camera change through
 * setCamera. An OrientationEventListener and onConfigurationChanged both get the screen
 * orientation from getScreenOrientation and then refresh the preview rotation and the button
 * layout. Recording can only start in landscape, and the orientation stays locked while it runs.
 * It ends through the record button after at least one second or through the recorder's
 * max-duration event; both lead to onRecordFinished. A library button opens a picker for an
 * existing video, and non-cancelled picker results are passed back to the caller.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrato.core.ICallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AlertHelper;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.core.MediaHelper;
import com.pelsavan.wideovox.ui.view.CameraPreview;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RecordVideoActivity extends BaseActivity implements MediaRecorder.OnInfoListener {

    private final String TAG = "RecordVideoActivity";


    /**
     * True only between a successful recorder.start in initMediaRecorder and onRecordFinished or
     * onStop; while it is true, camera switching, flash and the library button are blocked.
     */
    private Boolean recording = false;
    private Boolean durationMessageShown = false;

    private Camera camera;
    private MediaRecorder recorder;

    ImageButton buttonRecord;
    View buttonsLayout;
    ImageButton buttonSwitchCamera;
    ImageButton buttonSwitchFlash;
    Button buttonLibrary;
    View labelSwitchFlash;
    View labelRecord;

    TextView txtTimer;

    private RelativeLayout relativeLayout;
    private CameraPreview cameraPreview;
    /**
     * Switches between 0 and 1; the flash button is offered only when this is 0.
     */
    private int cameraId = 0;
    /**
     * Toggled by clickSwitchFlash; it picks both the torch mode and the flash button image.
     */
    private Boolean flashActive = false;

    /**
     * Set on each recording attempt in initMediaRecorder and returned as the result data by
     * onRecordFinished.
     */
    private Uri ouputFile;

    private String formatedDuration;

    View rotationImage;

    OrientationEventListener orientationEventListener;

    /**
     * Last value from getScreenOrientation; checkOrientationChanged compares against it so that
     * sensor events that do not change the screen orientation cause no refresh.
     */
    int lastOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep device awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_record_video);

        relativeLayout = (RelativeLayout) findViewById(R.id.preview_view);
        buttonsLayout = findViewById(R.id.buttons_layout);
        rotationImage = findViewById(R.id.rotation_image);
        buttonSwitchCamera = (ImageButton) findViewById(R.id.button_switch_camera);
        buttonSwitchFlash = (ImageButton) findViewById(R.id.button_switch_flash);
        buttonRecord = (ImageButton) findViewById(R.id.button_record);
        buttonLibrary = (Button) findViewById(R.id.button_library);
        labelSwitchFlash = findViewById(R.id.label_switch_flash);
        labelRecord = findViewById(R.id.label_record);
        txtTimer = (TextView) findViewById(R.id.timer_text);

        // The preview is created here, centred and filling the preview layout, with no camera;
        // onResume attaches one through setCamera.
        cameraPreview = new CameraPreview(this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // -1 is the value RelativeLayout treats as true for verb rules such as CENTER_IN_PARENT.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        cameraPreview.setLayoutParams(layoutParams);
        relativeLayout.addView(cameraPreview);

        /* Set listeners */
        buttonSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSwitchCamera();
            }
        });
        buttonSwitchFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSwitchFlash();
            }
        });
        buttonRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickRecordCamera();
            }
        });
        buttonLibrary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickLibraryButton();
            }
        });

        // Create formatted duration message
        long totalDurationInMinutes = AppManager.getInstance().getLoggedCustomer().getCustomerRights().getMaxMessageDuration();

        // Splits the limit into hours and leftover minutes as in the audio screen: 90 → "1 hour"
        // plural + " " + "30 minutes" plural; 0 → the minute plural with 0, so the text is always
        // set.
        long hours = TimeUnit.MINUTES.toHours(totalDurationInMinutes);
        long minutes = totalDurationInMinutes - TimeUnit.HOURS.toMinutes(hours);
        if (hours != 0) {
            formatedDuration = getResources().getQuantityString(R.plurals.text_hour, (int) hours, (int) hours);
        }
        if (minutes != 0 || hours == 0) {
            formatedDuration = (hours != 0 ? formatedDuration + " " : "") + getResources().getQuantityString(R.plurals.text_minute, (int) minutes, (int) minutes);
        }

        // Sets the first button layout for the orientation the activity starts in.
        refreshButtonsState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");
        // SENSOR lets the screen rotate freely again, undoing any lock that clickRecordCamera
        // applied before the activity was stopped.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no cameras, nothing is opened and no orientation listener is created. The result of
        // safeCameraOpen is not checked, so setCamera receives whatever camera ends up held, null
        // included.
        if (Camera.getNumberOfCameras() > 0) {
            safeCameraOpen(cameraId);
            cameraPreview.setCamera(camera, cameraId);
            // Sensor callbacks arrive far more often than real screen rotations;
            // checkOrientationChanged filters them through lastOrientation.
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    checkOrientationChanged();
                }
            };

            // Sets the starting value before enabling the listener so the first sensor event does
            // not trigger a refresh.
            lastOrientation = getScreenOrientation();
            orientationEventListener.enable();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The flag limits the duration alert to one showing per activity instance; the upgrade
        // callback opens the subscribe URL in a browser and calls invalidateLoggedCustomer.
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
    protected void onStop() {
        // A recording still running here is stopped and released without any result being set. The
        // camera is released so other apps can open it; onResume opens it again.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }

        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            recording = false;
            timerHandler.removeCallbacks(updateTimerThead);
        }
        releaseCameraAndPreview();

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onPause only stops the sensor listener; the camera stays open until onStop.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward any non-cancelled result to the parent and close
        if (resultCode != RESULT_CANCELED) {
            // Results here come from the picker opened by clickLibraryButton.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");
        // Updates the stored orientation so that the listener's next check does not refresh a
        // second time.
        lastOrientation = getScreenOrientation();
        if (cameraPreview != null) {
            cameraPreview.refreshCameraOrientation();
        }
        refreshButtonsState();
    }

    /**
     * Does nothing, so a call to forceOrientation leaves the orientation this activity requested
     * unchanged.
     */
    @Override
    protected void forceOrientation(int _screenOrientation) {
    }

    private void checkOrientationChanged() {
        int currentOrientation = getScreenOrientation();

        // Only a real change refreshes the preview rotation and the buttons.
        if (currentOrientation != lastOrientation) {
            lastOrientation = currentOrientation;
            if (cameraPreview != null) {
                cameraPreview.refreshCameraOrientation();
                refreshButtonsState();
            }
        }
    }

    /**
     * The record button is shown only in landscape, where the rotation image is hidden. Reverse
     * landscape pins it to the parent's left edge and landscape pins it to the right. The second
     * addRule, with value 0, removes the opposite alignment so the two rules never both apply.
     */
    private void refreshButtonsState() {
        int orientation = getScreenOrientation();

        boolean landscape = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        rotationImage.setVisibility(landscape ? View.GONE : View.VISIBLE);
        buttonRecord.setVisibility(landscape ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonRecord.getLayoutParams();
        params.addRule(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        params.addRule(orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        buttonRecord.setLayoutParams(params);

        buttonLibrary.setVisibility(landscape ? View.GONE : View.VISIBLE);
        // Camera switching is offered only when at least two cameras exist, matching the check in
        // clickSwitchCamera.
        buttonSwitchCamera.setVisibility(Camera.getNumberOfCameras() >= 2 ? View.VISIBLE : View.GONE);
        buttonSwitchFlash.setVisibility(!flashAvailable() ? View.GONE : View.VISIBLE);
        labelSwitchFlash.setVisibility(buttonSwitchFlash.getVisibility());
        labelRecord.setVisibility(buttonRecord.getVisibility());
        // The timer is hidden whenever the buttons are refreshed; clickRecordCamera shows it again
        // after a recording starts.
        txtTimer.setVisibility(View.GONE);
    }

    /**
     * Launch recording
     *
     * @return video recording has started
     */
    private Boolean initMediaRecorder() {
        // Without an open camera the method returns false, and clickRecordCamera then leaves the
        // UI as it was.
        if (camera == null)
            return false;

        ouputFile = MediaHelper.getOutputMediaFileUri(MediaHelper.MEDIA_TYPE_VIDEO, AppManager.getInstance().getAppConfig().getAppName());

        // The camera must be unlocked before MediaRecorder can use it; the failure path below
        // locks it again.
        camera.unlock();

        // Init MediaRecord and launch video
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // The audio and video sources are set before the output format, and the encoders and size
        // after it, as MediaRecorder requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Video is encoded at 1300000 bit/s, audio at 192 * 1024 = 196608 bit/s, and the frame
        // size is fixed at 640x480.
        recorder.setVideoEncodingBitRate(1300000);
        recorder.setAudioEncodingBitRate(192 * 1024);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(640, 480);
        // The preview's current rotation is stored as a hint in the file so players display it the
        // same way it was previewed.
        recorder.setOrientationHint(cameraPreview.getOrientation());
        recorder.setOutputFile(ouputFile != null ? ouputFile.getPath() : null);
        // Converts minutes to milliseconds, for example 2 → 120000; when this is reached, onInfo
        // calls onRecordFinished.
        recorder.setMaxDuration(AppManager.getInstance().getLoggedCustomer().getCustomerRights().getMaxMessageDuration() * 60 * 1000);
        recorder.setPreviewDisplay(cameraPreview.getSurfaceHolder().getSurface());
        recorder.setOnInfoListener(this);

        Boolean prepared = false;
        try {
            recorder.prepare();
            // Set to true only if prepare succeeded and an output Uri exists.
            prepared = ouputFile != null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (prepared) {
            recorder.start();
            recording = true;
        } else {
            recorder.release();
            recorder = null;
            camera.lock();
            AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.error_application), getString(R.string.alert_ok), null);
        }

        // Returns the recording flag, which is true only if start was reached on this call.
        return recording;
    }

    /**
     * Click switch camera
     */
    private void clickSwitchCamera() {
        // Picks the other of ids 0 and 1; safeCameraOpen releases the current camera first, and
        // the preview is then pointed at the one now held.
        if (!recording && Camera.getNumberOfCameras() >= 2) {
            safeCameraOpen(cameraId == 0 ? 1 : 0);
            cameraPreview.setCamera(camera, cameraId);
        }
    }

    /**
     * Click switch flash
     */
    private void clickSwitchFlash() {
        // Applies the torch mode to the open camera; while recording, the camera belongs to the
        // recorder, so the toggle is blocked.
        if (!recording && camera != null) {
            flashActive = !flashActive;
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashActive ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            buttonSwitchFlash.setImageResource(!flashActive ? R.drawable.flash : R.drawable.no_flash);
        }
    }

    /**
     * Click camera record
     * <p/>
     * Launch the video record
     */
    private void clickRecordCamera() {

        // Stop taps count only after one full second: 800 ms gives toSeconds 0 and the tap is
        // ignored, 1500 ms gives 1 and the recording finishes.
        if (recording) {
            // Ignore stop requests during the first second of recording
            if (TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis() - timeLaunchRecord) >= 1)
                onRecordFinished();
        }
        // Launch record
        else {
            // Taps made in portrait start nothing; the record button is hidden there anyway by
            // refreshButtonsState.
            int orientation = getScreenOrientation();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {

                // The listener is removed so the preview rotation cannot change mid-recording; a
                // new listener is only created in onResume.
                if (orientationEventListener != null) {
                    orientationEventListener.disable();
                    orientationEventListener = null;
                }

                // Lock orientation, it will be immutable during video recording
                setRequestedOrientation(orientation);

                // The buttons stay visible if the recorder could not start, so the user can try
                // again after the error alert.
                if (initMediaRecorder()) {
                    // Hide buttons during recording (the only one you can touch is stop)
                    buttonsLayout.setVisibility(View.GONE);
                    txtTimer.setVisibility(View.VISIBLE);

                    // Start timer
                    this.timeLaunchRecord = SystemClock.uptimeMillis();
                    timerHandler.postDelayed(updateTimerThead, 0);
                    buttonRecord.setImageResource(R.drawable.video_stop);
                }
            }
        }
    }

    /**
     * Click on library button
     */
    private void clickLibraryButton() {
        // The picker is blocked during recording because the camera is in use by the recorder.
        if (!recording)
            MediaHelper.pickVideo(this);
    }

    /**
     * Record Finished
     */
    private void onRecordFinished() {
        /* Reinit data */
        recording = false;
        // Stops the timer, stops and releases the recorder, then releases the camera before
        // finishing. The file Uri, which may be null if no file Uri was obtained, is returned
        // through the starting Intent with RESULT_OK.
        timerHandler.removeCallbacks(updateTimerThead);

        // Stop recording and release camera
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        releaseCameraAndPreview();

        // Return uri to parent view
        getIntent().setData(ouputFile);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Open the given camera, releasing the previous one first
     */
    private boolean safeCameraOpen(int id) {
        // Releases the current camera first because a camera must be freed before it, or another
        // camera, can be opened.
        boolean qOpened;

        try {
            releaseCameraAndPreview();
            // Camera.open throws a RuntimeException when the camera is unavailable; the catch then
            // returns false with camera left null, and cameraId keeps its old value.
            camera = Camera.open(id);
            cameraId = id;

            // Flash availability depends on cameraId, so the flash button and its label are
            // refreshed after every successful open.
            if (flashAvailable()) {
                buttonSwitchFlash.setVisibility(View.VISIBLE);
                buttonSwitchFlash.setImageResource(!flashActive ? R.drawable.flash : R.drawable.no_flash);
            } else {
                buttonSwitchFlash.setVisibility(View.GONE);
            }
            labelSwitchFlash.setVisibility(buttonSwitchFlash.getVisibility());

            qOpened = (camera != null);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
            qOpened = false;
        }
        return qOpened;
    }

    private void releaseCameraAndPreview() {
        // The preview is detached before the camera is released so it never keeps a released
        // camera.
        cameraPreview.setCamera(null, 0);
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Check if flash is available on the device for the back camera
     *
     * @return Flash availability
     */
    private Boolean flashAvailable() {
        // Requires both the device's flash feature and camera id 0.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && cameraId == 0;
    }

    /**
     * Finds the device's natural orientation from the rotation and the current dimensions, then
     * maps the rotation to an ActivityInfo constant. On a phone with natural portrait, rotation 90
     * with width > height takes the first branch and gives LANDSCAPE. On a tablet with natural
     * landscape, rotation 90 with height > width takes the else branch and gives PORTRAIT. A
     * square display also takes the else branch.
     */
    private int getScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Acts only on the max-duration event while recording, ending the recording the same way the
     * stop button does.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Recording stopped because time limit is exceeded
        if (recording && what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            onRecordFinished();
        }
    }

    /**
     * The Handler is created during field initialisation on the main thread, so the timer updates
     * the views on the UI thread. timeLaunchRecord is set when recording starts and is also read
     * by the one-second stop check.
     */
    Handler timerHandler = new Handler();
    long timeLaunchRecord = 0;

    private Runnable updateTimerThead = new Runnable() {

        // Shows elapsed whole seconds as mm:ss and runs again every 250 ms until removed: 61999 ms
        // → 61 s → "01:01". Minutes are not capped at 59.
        public void run() {

            int intSeconds = (int) ((SystemClock.uptimeMillis() - timeLaunchRecord) / 1000);

            int intMinutes = intSeconds / 60;
            intSeconds = intSeconds % 60;

            // Display timer
            txtTimer.setText(String.format("%02d", intMinutes) + ":" + String.format("%02d", intSeconds));
            timerHandler.postDelayed(this, 250);
        }
    };
}
