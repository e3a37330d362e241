/*
 * Picks a torch backend by device model, and reads the build manufacturer through reflection.
 */
package com.zalvoria.simpletorch.light;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

public class LightImpFactory {

	public static LightImp getLightImpInstance(Context c) {
		String model = Build.MODEL;
		// The camera-based backend is chosen only for this one model string, compared ignoring
		// case; every other model gets LightImpOther.
		if ("GT-S5830".equalsIgnoreCase(model)) {
			return new LightImpSamsungS5830(c);
		} else {
			return new LightImpOther(c);
		}
	}

	public static String getManufacturer() {
		String manufacturer = "";
		try {
			Field MANUFACTURER = Build.class.getField("MANUFACTURER");
			// MANUFACTURER is a static field, so get takes null; any failure, such as the field
			// being absent, yields the empty string.
			manufacturer = (String) MANUFACTURER.get(null);
		} catch (Exception e) {
			manufacturer = "";
		}
		return manufacturer;
	}
}
