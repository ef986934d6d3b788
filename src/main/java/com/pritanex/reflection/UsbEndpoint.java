/*
 * Wraps a platform USB endpoint object and reads its properties by reflection, looking up each
 * getter by name on every call. Each getter returns the platform's int unchanged, or -1 when the
 * call yields null or throws an Exception. UsbDeviceConnection reads the held object and class
 * directly to unwrap endpoints for bulk transfers.
 */
package com.pritanex.reflection;

import com.pritanex.Logging;

import java.lang.reflect.Method;

public class UsbEndpoint {

	/**
	 * Package-visible so UsbDeviceConnection can pass this object and its class to the reflected
	 * bulkTransfer call.
	 */
	final Object nativeInstance;
	final Class<?> nativeClass;

	/**
	 * Loading the class by name throws ClassNotFoundException when the class is absent, so an
	 * endpoint wrapper is never created without a class to reflect on.
	 */
	UsbEndpoint(Object nativeObject) throws ClassNotFoundException {
		super();
		this.nativeInstance = nativeObject;
		this.nativeClass = Class.forName("android.hardware.usb.UsbEndpoint");
	}

	public int getAddress() {
		try {

			Method method = nativeClass.getMethod("getAddress");
			Object response = method.invoke(nativeInstance);
			// A result that is not an Integer throws ClassCastException, which the Exception catch
			// maps to -1 like any lookup failure.
			if (response != null)
				return (Integer) response;
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getAttributes() {
		try {

			Method method = nativeClass.getMethod("getAttributes");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (Integer) response;
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getDirection() {
		try {

			Method method = nativeClass.getMethod("getDirection");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (Integer) response;
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getEndpointNumber() {
		try {
			Method method = nativeClass.getMethod("getEndpointNumber");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (Integer) response;
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getInterval() {
		try {
			Method method = nativeClass.getMethod("getInterval");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (Integer) response;
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getMaxPacketSize() {
		try {
			Method method = nativeClass.getMethod("getMaxPacketSize");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (Integer) response;
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

	public int getType() {
		try {
			Method method = nativeClass.getMethod("getType");
			Object response = method.invoke(nativeInstance);
			if (response != null)
				return (Integer) response;
		} catch (Exception e) {
			Logging.log(e.toString());
		}

		return -1;
	}

}
