/*
 * Wraps a platform USB interface object, reading its id, class, subclass, protocol and endpoints
 * by reflection on every call. getEndpoint wraps each native endpoint in a UsbEndpoint, so callers
 * walk from device to interface to endpoint using the same wrapper types. Failures that are
 * Exceptions are logged and become -1 or null.
 */
package com.pritanex.reflection;

import com.pritanex.Logging;

import java.lang.reflect.Method;

public class UsbInterface {

	/**
	 * Read directly by UsbDeviceConnection to unwrap this interface when claiming or releasing it.
	 */
	final Object nativeInstance;
	final Class<?> nativeClass;

	UsbInterface(Object nativeObject) throws ClassNotFoundException {
		super();
		this.nativeInstance = nativeObject;
		this.nativeClass = Class.forName("android.hardware.usb.UsbInterface");
	}

	public UsbEndpoint getEndpoint(int i) {
		try {
			Method method = nativeClass.getMethod("getEndpoint", int.class);
			Object response = method.invoke(nativeInstance, i);

			if (response != null) {

				// Wrapping can throw ClassNotFoundException; the catch below turns that into a
				// null return, just as it does for a bad index or a failed lookup.
				return new UsbEndpoint(response);

			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}
		return null;
	}

	public int getEndpointCount() {

		try {
			Method method = nativeClass.getMethod("getEndpointCount");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				return (Integer) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		// A -1 count makes a loop from 0 to getEndpointCount() run zero times.
		return -1;
	}

	public int getId() {
		try {
			Method method = nativeClass.getMethod("getId");
			Object response = method.invoke(nativeInstance);
			if (response != null) {
				return (Integer) response;
			}
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getInterfaceClass() {
		try {
			Method method = nativeClass.getMethod("getInterfaceClass");
			Object response = method.invoke(nativeInstance);
			if (response != null) {
				return (Integer) response;
			}
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getInterfaceProtocol() {
		try {
			Method method = nativeClass.getMethod("getInterfaceProtocol");
			Object response = method.invoke(nativeInstance);
			if (response != null) {
				return (Integer) response;
			}
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getInterfaceSubclass() {
		try {
			Method method = nativeClass.getMethod("getInterfaceSubclass");
			Object response = method.invoke(nativeInstance);
			if (response != null) {
				return (Integer) response;
			}
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

}
