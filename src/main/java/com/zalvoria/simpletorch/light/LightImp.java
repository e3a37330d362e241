/*
 * Torch backend contract: switch the light on or off, and free what it holds.
 */
package com.zalvoria.simpletorch.light;

public interface LightImp {

	void turnOff();

	void turnOn();

	void release();
}
