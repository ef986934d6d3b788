/*
 * Gives reflection-based access to the platform USB service: it lists accessories and devices,
 * checks and requests permission, opens devices and accessories, and turns intent extras into
 * wrappers. One shared instance is kept behind a lock and holds both the context and the system
 * service only through weak references, so this class keeps neither of them alive. Each call
 * resolves the platform method by name and unwraps wrapper arguments to their native objects. On
 * failure it logs the throwable and returns an empty array or map, false or null.
 */
package com.pritanex.reflection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.pritanex.Logging;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

public class UsbManager {

	/**
	 * Extra key that getDevice reads from an intent.
	 */
	public static final String EXTRA_DEVICE = "device";

	public static final String EXTRA_PERMISSION_GRANTED = "permission";

	public static final String EXTRA_ACCESSORY = "accessory";

	public static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";

	public static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

	public static final String ACTION_USB_ACCESSORY_ATTACHED = "android.hardware.usb.action.USB_ACCESSORY_ATTACHED";

	public static final String ACTION_USB_ACCESSORY_DETACHED = "android.hardware.usb.action.USB_ACCESSORY_DETACHED";

	/**
	 * Guards creation and replacement of the shared instance in getInstance.
	 */
	private static final Object instanceLock = new Object();

	private static UsbManager instance = null;

	private final WeakReference<Context> contextReference;

	/**
	 * Null until getNativeInstance first fetches the service. After that it may hold a cleared
	 * reference, which triggers a new fetch.
	 */
	private WeakReference<Object> usbManagerInstanceReference = null;

	private final Class<?> usbManagerClass;

	private UsbManager(Context context) throws ClassNotFoundException {

		this.usbManagerClass = Class.forName("android.hardware.usb.UsbManager");

		// Loaded only as a check: if the accessory class is missing, construction fails with
		// ClassNotFoundException even though the class is not stored.
		Class.forName("android.hardware.usb.UsbAccessory");

		this.contextReference = new WeakReference<Context>(context);
	}

	/**
	 * The context from the first call wins; later contexts are ignored unless the first one has
	 * been collected, in which case a new instance is created with the later context.
	 */
	public static UsbManager getInstance(Context context) throws ClassNotFoundException {
		synchronized (instanceLock) {
			if (instance == null || instance.contextReference.get() == null)
				instance = new UsbManager(context);

			return instance;
		}
	}

	/**
	 * True only when all four host-side classes load; the first missing class ends the checks and
	 * leaves the result false.
	 */
	public boolean supportsUSBHost() {
		boolean ret = false;

		try {

			Class.forName("android.hardware.usb.UsbDevice");
			Class.forName("android.hardware.usb.UsbDeviceConnection");
			Class.forName("android.hardware.usb.UsbInterface");
			Class.forName("android.hardware.usb.UsbEndpoint");

			ret = true;

		} catch (ClassNotFoundException e) {

		}

		return ret;

	}

	/**
	 * Returns the cached service if it is still reachable. Otherwise it asks the context for the
	 * service named by the literal "usb" and caches that service weakly. Once the context is
	 * collected it returns null, and callers then invoke on null, which throws and is caught as a
	 * failure.
	 */
	private Object getNativeInstance() {

		Object ret = null;

		if (this.usbManagerInstanceReference != null)
			ret = this.usbManagerInstanceReference.get();

		if (ret == null) {

			Context context = this.contextReference.get();

			if (context == null) {
				ret = null;
			} else {

				ret = context.getSystemService("usb");
				this.usbManagerInstanceReference = new WeakReference<Object>(ret);

			}
		}

		return ret;
	}

	public UsbAccessory[] getAccessoryList() {

		try {

			Method method = usbManagerClass.getMethod("getAccessoryList");
			Object response = method.invoke(this.getNativeInstance());

			if (response != null) {

				// If building any wrapper throws, the whole call falls back to an empty array. For
				// example, two accessories give a two-element array in the same order only when
				// both wrap.
				Object[] accessories = (Object[]) response;
				UsbAccessory[] ret = new UsbAccessory[accessories.length];

				for (int ii = 0; ii < accessories.length; ii++) {

					ret[ii] = new UsbAccessory(accessories[ii]);
				}

				return ret;
			}
		} catch (Throwable t) {

			Logging.log(t.toString());
		}

		return new UsbAccessory[0];
	}

	public HashMap<String, UsbDevice> getDeviceList() {

		try {

			Method method = usbManagerClass.getMethod("getDeviceList");
			Object response = method.invoke(this.getNativeInstance());

			if (response != null) {

				@SuppressWarnings("unchecked")
				HashMap<String, Object> nativeDevices = (HashMap<String, Object>) response;
				HashMap<String, UsbDevice> ret = new HashMap<String, UsbDevice>();

				// Keys are copied unchanged, so a map with two device-name keys yields a map with
				// those two keys, each value wrapped as a UsbDevice.
				for (String key : nativeDevices.keySet()) {

					Object value = nativeDevices.get(key);

					ret.put(key, new UsbDevice(value));
				}

				return ret;
			}
		} catch (Throwable t) {
			Logging.log(t.toString());
		}

		return new HashMap<String, UsbDevice>();
	}

	public boolean hasPermission(UsbDevice device) {

		boolean ret = false;

		try {

			Method method = usbManagerClass.getMethod("hasPermission", device.nativeClass);

			Object response = method.invoke(this.getNativeInstance(), device.nativeInstance);

			// A null response fails the Boolean unboxing, and the catch then leaves ret false.
			ret = (Boolean) response;

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

		return ret;
	}

	public boolean hasPermission(UsbAccessory accessory) {

		boolean ret = false;

		try {

			Method method = usbManagerClass.getMethod("hasPermission", accessory.nativeClass);
			Object response = method.invoke(this.getNativeInstance(), accessory.nativeInstance);

			ret = (Boolean) response;

		} catch (Throwable t) {

			Logging.log(t.toString());

		}

		return ret;
	}

	public ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		ParcelFileDescriptor ret = null;

		try {

			Method method = usbManagerClass.getMethod("openAccessory", accessory.nativeClass);
			Object response = method.invoke(this.getNativeInstance(), accessory.nativeInstance);
			// The cast passes null through, so a null platform result and a failure both give
			// null.
			ret = (ParcelFileDescriptor) response;

		} catch (Throwable t) {

			Logging.log(t.toString());

		}

		return ret;
	}

	public UsbDeviceConnection openDevice(UsbDevice device) {

		try {

			Method method = usbManagerClass.getMethod("openDevice", device.nativeClass);

			Object response = method.invoke(this.getNativeInstance(), device.nativeInstance);

			if (response != null) {

				return new UsbDeviceConnection(response);
			}

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

		return null;
	}

	public void requestPermission(UsbAccessory accessory, PendingIntent pi) {

		try {

			Method method = usbManagerClass.getMethod("requestPermission", accessory.nativeClass, PendingIntent.class);

			method.invoke(this.getNativeInstance(), accessory.nativeInstance, pi);

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

	}

	public void requestPermission(UsbDevice device, PendingIntent pi) {
		try {

			Method method = usbManagerClass.getMethod("requestPermission", device.nativeClass, PendingIntent.class);

			method.invoke(this.getNativeInstance(), device.nativeInstance, pi);

		} catch (Throwable t) {

			Logging.log(t.toString());
		}

	}

	/**
	 * Returns null when the intent carries no extra under the accessory key; an extra that is
	 * present is wrapped without checking its type.
	 */
	public UsbAccessory getAccessory(Intent intent) throws ClassNotFoundException {
		Parcelable nativeAccessory = intent.getParcelableExtra(EXTRA_ACCESSORY);

		if (nativeAccessory != null)
			return new UsbAccessory(nativeAccessory);

		return null;
	}

	public UsbDevice getDevice(Intent intent) throws ClassNotFoundException {
		Parcelable nativeDevice = intent.getParcelableExtra(EXTRA_DEVICE);

		if (nativeDevice != null)
			return new UsbDevice(nativeDevice);

		return null;
	}

}
