/*
 * Wraps a platform USB accessory object and reads its model, manufacturer and version by looking
 * up each method by name on the loaded class and invoking it on the held object. Any failure that
 * is caught, including a missing method or a result of the wrong type, is logged and yields an
 * empty string instead of an exception.
 */
package com.pritanex.reflection;

import com.pritanex.Logging;

import java.lang.reflect.Method;

public class UsbAccessory {

	Object nativeInstance;
	final Class<?> nativeClass;

	UsbAccessory(Object nativeObject) throws ClassNotFoundException {
		super();
		this.nativeInstance = nativeObject;
		this.nativeClass = Class.forName("android.hardware.usb.UsbAccessory");
	}

	public String getModel() {
		try {

			Method method = nativeClass.getMethod("getModel");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (String) response;

		} catch (Throwable t) {
			Logging.log(t.toString());
		}

		return "";
	}

	public String getManufacturer() {
		try {
			Method method = nativeClass.getMethod("getManufacturer");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (String) response;
		} catch (Throwable t) {
			Logging.log(t.toString());
		}

		return "";
	}

	public String getVersion() {

		try {

			Method method = nativeClass.getMethod("getVersion");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (String) response;

		} catch (Throwable t) {
			Logging.log(t.toString());
		}

		return "";
	}

}
