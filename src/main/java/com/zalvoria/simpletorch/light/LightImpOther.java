/*
 * Lights the torch through a PreviewSurface placed in a one-pixel overlay window: turnOn and
 * turnOff forward to that surface, and release tears down both the surface and the window. After
 * release the surface reference is null, so turnOn and turnOff do nothing.
 */
package com.zalvoria.simpletorch.light;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class LightImpOther implements LightImp {

	PreviewSurface mSurface;
	WindowManager mWM;

	public LightImpOther(Context c) {
		mSurface = new PreviewSurface(c);
		mWM = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		// A 1x1 window pinned to the top-left corner that takes neither focus nor touches, so it
		// stays out of the way of input.
		WindowManager.LayoutParams wmLayoutParas = new WindowManager.LayoutParams();
		wmLayoutParas.width = 1;
		wmLayoutParas.height = 1;
		wmLayoutParas.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY; // 系统级
		wmLayoutParas.gravity = Gravity.LEFT | Gravity.TOP;
		wmLayoutParas.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		// 以屏幕左上角为原点，设置x、y初始值
		wmLayoutParas.x = 0;
		wmLayoutParas.y = 0;
		wmLayoutParas.format = PixelFormat.RGBA_8888;
		wmLayoutParas.alpha = 1.0f;

		// The view is attached in the constructor, so it is already in place before the first
		// turnOn.
		mWM.addView(mSurface, wmLayoutParas);
	}

	public void turnOff() {
		if (mSurface != null) {
			mSurface.off();
		}
	}

	public void turnOn() {
		if (mSurface != null) {
			mSurface.on();
		}
	}

	public void release() {
		try {
			if (mSurface != null) {
				mSurface.release();
				// If release or removeView throws, the exception is dropped and both fields keep
				// their values.
				mWM.removeView(mSurface);
				mSurface = null;
				mWM = null;
			}
		} catch (Exception e) {

		}
	}

}
