/*
 * Wraps a platform USB device connection and forwards transfers, interface claims, closing and
 * descriptor queries to it through reflection. Wrapper arguments are unwrapped to their held
 * native objects, and each wrapper's class picks the method overload. Every failure is caught as a
 * Throwable and logged, so callers see -1, false, an empty array or an empty string rather than an
 * exception.
 */
package com.pritanex.reflection;

import com.pritanex.Logging;

import java.lang.reflect.Method;

public class UsbDeviceConnection {

	final Object nativeInstance;
	final Class<?> nativeClass;

	UsbDeviceConnection(Object nativeObject) throws ClassNotFoundException {
		super();
		this.nativeInstance = nativeObject;
		this.nativeClass = Class.forName("android.hardware.usb.UsbDeviceConnection");
	}

	/**
	 * Cached after the first bulkTransfer call. The lookup uses the endpoint's class, and every
	 * UsbEndpoint loads that class from the same name, so one lookup serves all endpoints.
	 */
	private Method bulkTransferMethod = null;

	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		try {
			if (this.bulkTransferMethod == null)
				this.bulkTransferMethod = nativeClass.getMethod("bulkTransfer", endpoint.nativeClass, byte[].class,
						int.class, int.class);

			// The caller's array itself is passed, so bytes the platform method writes into it
			// during an inbound transfer land in the caller's buffer.
			Object response = this.bulkTransferMethod.invoke(nativeInstance, endpoint.nativeInstance, buffer, length,
					timeout);

			if (response != null)
				return (Integer) response;

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

		return -1;
	}

	public boolean claimInterface(UsbInterface intf, boolean force) {

		// Starts false, so a failed lookup, a throwing call or a null response all report that the
		// interface was not claimed.
		boolean result = false;

		try {

			Method method = nativeClass.getMethod("claimInterface", intf.nativeClass, boolean.class);
			Object response = method.invoke(nativeInstance, intf.nativeInstance, force);

			if (response != null)
				result = (Boolean) response;

		} catch (Throwable t) {
			Logging.log(t.toString());
		}

		return result;
	}

	public void close() {

		try {

			Method method = nativeClass.getMethod("close");
			method.invoke(nativeInstance);

		} catch (Throwable t) {
			Logging.log(t.toString());
		}
	}

	public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {

		try {

			Method method = nativeClass.getMethod("controlTransfer", int.class, int.class, int.class, int.class,
					byte[].class, int.class, int.class);

			// Primitive arguments are boxed for invoke and unboxed again to match the int
			// parameters found by the lookup above.
			Object response = method.invoke(nativeInstance, requestType, request, value, index, buffer, length, timeout);

			if (response != null)
				return (Integer) response;

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

		return -1;
	}

	public int getFileDescriptor() {

		try {

			Method method = nativeClass.getMethod("getFileDescriptor");
			Object response = method.invoke(nativeInstance);

			if (response != null)
				return (Integer) response;

		} catch (Throwable t) {
			Logging.log(t.toString());
		}

		return -1;
	}

	public byte[] getRawDescriptors() {
		try {

			Method method = nativeClass.getMethod("getRawDescriptors");
			Object response = method.invoke(nativeInstance);

			if (response != null)
				return (byte[]) response;

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

		return new byte[0];
	}

	public String getSerial() {

		try {

			Method method = nativeClass.getMethod("getSerial");
			Object response = method.invoke(nativeInstance);

			if (response != null)
				return (String) response;

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

		return "";
	}

	public boolean releaseInterface(UsbInterface intf) {

		boolean result = false;

		try {

			Method method = nativeClass.getMethod("releaseInterface", intf.nativeClass);
			Object response = method.invoke(nativeInstance, intf.nativeInstance);

			if (response != null)
				result = (Boolean) response;

		} catch (Throwable t) {
			Logging.log(t.toString());
		}

		return result;
	}

}
