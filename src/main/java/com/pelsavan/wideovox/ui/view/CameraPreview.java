/*
 * A SurfaceView that shows a Camera's preview and keeps it rotated with the display. Preview
 * starts only once both a camera has been set and the surface exists, so setCamera and
 * surfaceCreated may arrive in either order. surfaceChanged restarts the preview with a new
 * rotation, and surfaceDestroyed stops it. The computed orientation can be read back as a hint for
 * recording.
 */
package com.pelsavan.wideovox.ui.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows the preview of a camera and keeps it turned with the display
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	private final SurfaceHolder surfaceHolder;
	private Camera camera = null;
	private int cameraId = 0;
	private int orientation = 0;
	/**
	 * Set between surfaceCreated and surfaceDestroyed. startPreview does nothing while it is
	 * false.
	 */
	private boolean surfaceReady = false;

	public CameraPreview(Context _context) {
		super(_context);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	/**
	 * Previews the given camera; null stops the preview and drops the camera
	 */
	public void setCamera(Camera _camera, int _cameraId) {
		// The current camera's preview is stopped before the field is replaced, so the old camera
		// is no longer previewing. Passing null leaves nothing running.
		stopPreview();
		camera = _camera;
		cameraId = _cameraId;
		if (camera != null) {
			refreshCameraOrientation();
			startPreview();
		}
	}

	/**
	 * Turns the preview with the display and computes the recording orientation
	 */
	public void refreshCameraOrientation() {
		if (camera == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera is mirrored, so the display rotation is added and the result is
			// inverted. For example, sensor 270 and display 90 give orientation 0 and display
			// orientation 0. A back camera with sensor 90 and display 90 gives (90 - 90 + 360) %
			// 360 = 0. The + 360 keeps the value from going negative before %.
			orientation = (info.orientation + degrees) % 360;
			camera.setDisplayOrientation((360 - orientation) % 360);
		} else {
			orientation = (info.orientation - degrees + 360) % 360;
			camera.setDisplayOrientation(orientation);
		}
	}

	/**
	 * Orientation hint for the recording: 0, 90, 180 or 270
	 */
	public int getOrientation() {
		return orientation;
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	private void startPreview() {
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "cannot start the preview: " + e.getMessage());
		}
	}

	private void stopPreview() {
		if (camera != null) {
			try {
				// stopPreview can throw a RuntimeException, for example after the camera is
				// released; it is logged so the caller can continue.
				camera.stopPreview();
			} catch (RuntimeException e) {
				Log.e(TAG, "cannot stop the preview: " + e.getMessage());
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height) {
		// Without a surface there is nothing to restart. Otherwise the preview is stopped, rotated
		// and started again for the new size.
		if (_holder.getSurface() == null) {
			return;
		}
		stopPreview();
		refreshCameraOrientation();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
		surfaceReady = false;
		stopPreview();
	}
}
