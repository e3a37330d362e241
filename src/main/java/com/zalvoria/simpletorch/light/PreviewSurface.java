/*
 * Keeps the camera open with a preview attached to this view, so the flash can stay lit. on sets
 * torch mode and then starts the preview, off only changes the flash mode, and release stops the
 * preview and frees the camera. A null camera, from a failed open or after release, turns every
 * method into a no-op.
 */
package com.zalvoria.simpletorch.light;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.zalvoria.torch.R;

import java.io.IOException;

/**
 * Holds the camera with a preview on this surface, so that the flash stays lit in torch mode.
 * The camera is opened at once, not in the surface callbacks; when it can't be opened, the user
 * is told and every call does nothing.
 */
public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;

	public PreviewSurface(Context c) {
		super(c);
		getHolder().addCallback(this);
		// Older Android versions needed the push-buffer type for a camera preview; newer versions
		// set it themselves.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// Camera.open throws when the camera is busy or unavailable and returns null when
			// there is no back camera. Both cases end here as null.
			mCamera = null;
		}
		if (mCamera == null) {
			Toast.makeText(c, R.string.camera_open_fail, Toast.LENGTH_SHORT).show();
		}
	}

	public void on() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	public void off() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	public void release() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void setFlashMode(String mode) {
		if (mCamera != null) {
			// The parameters are read, changed and written back because setParameters applies the
			// whole set.
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(mode);
			mCamera.setParameters(parameters);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
