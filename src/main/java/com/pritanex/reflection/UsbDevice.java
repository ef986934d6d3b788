/*
 * Wraps a platform USB device object and forwards each getter to it through reflection, resolving
 * the method by name on every call. Integer getters return -1 and getDeviceName returns an empty
 * string when the call yields null or throws an Exception. getInterface wraps its result in a
 * UsbInterface and returns null in the same cases. Errors that are not Exceptions still propagate
 * to the caller.
 */
package com.pritanex.reflection;

import com.pritanex.Logging;

import java.lang.reflect.Method;

public class UsbDevice {

	Object nativeInstance;
	final Class<?> nativeClass;

	/**
	 * Package-private, so only code in this package wraps device objects; throws
	 * ClassNotFoundException when the platform class cannot be loaded.
	 */
	UsbDevice(Object nativeObject) throws ClassNotFoundException {
		this.nativeInstance = nativeObject;
		this.nativeClass = Class.forName("android.hardware.usb.UsbDevice");
	}

	public int getDeviceClass() {

		try {
			Method method = nativeClass.getMethod("getDeviceClass");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				// Unboxing expects the reflected method to return an Integer; any other type
				// raises ClassCastException, which the catch below turns into -1.
				return (Integer) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		return -1;
	}

	public int getDeviceId() {

		try {
			Method method = nativeClass.getMethod("getDeviceId");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				return (Integer) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		return -1;
	}

	public String getDeviceName() {

		try {
			Method method = nativeClass.getMethod("getDeviceName");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				return (String) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}
		return "";
	}

	public int getDeviceProtocol() {

		try {
			Method method = nativeClass.getMethod("getDeviceProtocol");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				return (Integer) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		return -1;
	}

	public int getDeviceSubclass() {

		try {
			Method method = nativeClass.getMethod("getDeviceSubclass");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				return (Integer) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		return -1;
	}

	/**
	 * The index is passed through unchanged, so an out-of-range index fails inside the invoked
	 * method; invoke reports that as an exception, and the call ends with a null result.
	 */
	public UsbInterface getInterface(int i) {

		try {
			Method method = nativeClass.getMethod("getInterface", int.class);
			Object response = method.invoke(nativeInstance, i);

			if (response != null) {

				return new UsbInterface(response);
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		return null;
	}

	public int getInterfaceCount() {

		try {
			Method method = nativeClass.getMethod("getInterfaceCount");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				return (Integer) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		// -1 here means the count could not be read, so a loop bounded by this value runs zero
		// times.
		return -1;
	}

	public int getProductId() {

		try {
			Method method = nativeClass.getMethod("getProductId");
			Object response = method.invoke(nativeInstance);

			if (response != null) {

				return (Integer) response;
			}
		} catch (Exception e) {

			Logging.log(e.toString());
		}

		return -1;
	}

	public int getVendorId() {

		try {
			Method method = nativeClass.getMethod("getVendorId");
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
