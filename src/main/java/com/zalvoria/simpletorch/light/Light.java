package com.zalvoria.simpletorch.light;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * All state is static, so every caller shares one torch implementation and one on/off flag.
 */
public class Light {

	public static boolean sIsOpen = false;
	private static LightImp sLightImp = null;
	public static void turnOff(Context c) {
		// The flag is cleared even when no implementation exists yet, so a later turnOn always
		// reaches the implementation.
		if (sLightImp != null && sIsOpen) {
			sLightImp.turnOff();
		}
		sIsOpen = false;
	}

	public static void turnOn(Context c) {
		MobclickAgent.onEvent(c,"switch_open");
		// Creates the implementation lazily on the first turnOn.
		if (sLightImp == null) {
			init(c);
		}
		if (!sIsOpen) {
			sLightImp.turnOn();
		}
		sIsOpen = true;
	}

	public static void switchTorch(Context c) {
		if (sIsOpen) {
			turnOff(c);
		} else {
			turnOn(c);
		}

	}

	public static void init(Context c) {
		if (sLightImp == null) {
			sLightImp = LightImpFactory.getLightImpInstance(c);
		}
	}

	public static void stopLightService() {
		// Dropping the instance makes the next turnOn build a fresh one through init, and clearing
		// the flag makes that turnOn reach it.
		if (sLightImp != null) {
			sLightImp.release();
			sLightImp = null;
		}
		sIsOpen = false;
	}

}
