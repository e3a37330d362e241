/*
 * Drives the camera flash directly. The constructor opens the camera and starts preview. turnOn
 * sets a flash mode that can light and starts an autofocus loop. turnOff cancels autofocus, and
 * release stops preview and frees the camera, after which mCamera is null.
 */
package com.zalvoria.simpletorch.light;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.util.Log;

import java.util.Collection;
import java.util.List;

public class LightImpSamsungS5830 implements LightImp {

	private Camera mCamera;
	private AutoFocusCallback mAutoFocusCallback;


	public LightImpSamsungS5830(Context c) {
		if (mCamera == null) {
			mCamera = Camera.open();
			// The callback asks for autofocus again from inside itself, so one autoFocus call
			// keeps focusing until cancelAutoFocus is called.
			mAutoFocusCallback = new AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					camera.autoFocus(this);
				}
			};
			mCamera.startPreview();
		}
	}

	/**
	 * Tries the desired values in order and returns the first one the device supports; it returns
	 * null when the supported list is null or nothing matches.
	 */
	private String getParam(Collection<String> supported, String[] desired) {

		Log.i("jdoe", "Supported values: " + supported);

		if (supported != null) {
			for (int i = 0; i < desired.length; i++) {
				if (supported.contains(desired[i])) {
					return desired[i];
				}
			}
		}
		return null;
	}

	private void setTorch(boolean newSetting) {
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		String flashMode;
		// Torch mode is preferred over on; for example, if only off and on are supported, on is
		// chosen.
		if (newSetting) {
			flashMode = getParam(supportedFlashModes, new String[] {
					Camera.Parameters.FLASH_MODE_TORCH,
					Camera.Parameters.FLASH_MODE_ON });
		} else {
			flashMode = getParam(supportedFlashModes,
					new String[] { Camera.Parameters.FLASH_MODE_OFF });
		}
		if (flashMode != null) {
			parameters.setFlashMode(flashMode);
		}

		// Parameters are written back even when no mode matched, and in that case the flash mode
		// is left as it was.
		mCamera.setParameters(parameters);
	}

	public void turnOff() {
		mCamera.cancelAutoFocus();
	}

	public void turnOn() {
		setTorch(true);
		mCamera.autoFocus(mAutoFocusCallback);
	}
	
	public void release() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
