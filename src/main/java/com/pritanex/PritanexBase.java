/*
 * Coordinates one connected Pritanex device for a set of feature modules that share a single
 * communication link. The constructor builds a fixed list of technology containers and starts the
 * comms layer. From then on, the comms event handler creates modules on connect, feeds each
 * incoming status packet to every live module, and disposes the modules on disconnect, dispatching
 * connected and disconnected events to remote clients. Modules reach the link only through the
 * static send, read and purge helpers, which go through the single static instance and reject
 * calls when no device is connected or when the caller does not hold exclusive access. Preferences
 * use keys parsed from "key default" strings, are staged in a shared editor, and are pushed to the
 * modules on save.
 */
package com.pritanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pritanex.ui.PopupDialogActivity;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

/**
 * PritanexService exposes only a minimal bluetooth interface (send/read) allowing different modules to communicate over the same bluetooth connection.
 * Specific module specific errors (i.e. invalid fingerprint template) are handled by the modules themselves.
 * 
 */
public class PritanexBase {
	// Enable and filter this output using adb. Disable when not in use to improve performance and prevent potentially sensitive information
	// being disclosed.
	final static String TAG = "PritanexService";

	/**
	 * The constructor sets this. The static helpers that reach the link or the exclusive-access
	 * state dereference it directly, so they need a constructed object; only getTimeSinceLastComms
	 * tolerates null.
	 */
	static PritanexBase instance = null;

	/**
	 * Set to true in connectedEventCallback just after modules are created. It is cleared on
	 * disconnect, on APIDisconnect and on any failed connect attempt, and the send and read
	 * helpers refuse to work while it is false.
	 */
	private volatile boolean pritanexAPIConnected = false;

	/**
	 * Module that currently owns the link, or null when no module does; disposeModules clears it
	 * so that a destroyed module cannot stay the holder.
	 */
	private Technology moduleWithExclusiveAccess = null;
	/**
	 * Fixed container order set by the constructor, with the core container first; status
	 * delivery, module creation, disposal and preference updates all walk it in this order.
	 */
	private final LinkedList<TechnologyContainer> technologyContainers = new LinkedList<TechnologyContainer>();

	final Context context;
	private final PritanexServiceAPI pritanexServiceAPI;
	private final Comms comms;

	final CorePritanexTechnologyContainer corePritanex;
	final FingerprintTechnologyContainer fingerprint;
	final SmartcardTechnologyContainer smartcard;
	final BarcodeTechnologyContainer barcode;
	final MagstripeTechnologyContainer magstripe;
	final PassportTechnologyContainer passport;
	final ProxcardTechnologyContainer proxcard;
	final ExtendedBatteryTechnologyContainer extendedBattery;
	final SignatureCaptureTechnologyContainer signatureCapture;

	/**
	 * Pending edits shared by setBoolPreference and setIntPreference. The first set creates it,
	 * and savePreferences commits and drops it, so values set since the last save are not seen by
	 * the get methods, which read stored preferences.
	 */
	SharedPreferences.Editor prefsEditor = null;

	/**
	 * Stores the instance before anything else, then builds the comms layer and one container per
	 * technology, leaving every module empty. resume is called last, once the container list is
	 * complete.
	 */
	PritanexBase(final Context context, PritanexServiceAPI pritanexServiceAPI) {
		this.context = context;
		instance = this;

		Logging.log("Constructing Pritanex Object");

		this.pritanexServiceAPI = pritanexServiceAPI;
		// commsEventHandler is set by a field initializer, and Java runs field initializers before
		// the constructor body, so the handler passed here is already built.
		this.comms = new CommsArbitrator(context, commsEventHandler);

		this.corePritanex = new CorePritanexTechnologyContainer();
		this.technologyContainers.add(this.corePritanex);

		this.fingerprint = new FingerprintTechnologyContainer();
		this.technologyContainers.add(this.fingerprint);

		this.smartcard = new SmartcardTechnologyContainer();
		this.technologyContainers.add(this.smartcard);

		this.barcode = new BarcodeTechnologyContainer();
		this.technologyContainers.add(this.barcode);

		this.magstripe = new MagstripeTechnologyContainer();
		this.technologyContainers.add(this.magstripe);

		this.passport = new PassportTechnologyContainer();
		this.technologyContainers.add(passport);

		this.proxcard = new ProxcardTechnologyContainer();
		this.technologyContainers.add(proxcard);

		this.extendedBattery = new ExtendedBatteryTechnologyContainer();
		this.technologyContainers.add(extendedBattery);

		this.signatureCapture = new SignatureCaptureTechnologyContainer();
		this.technologyContainers.add(signatureCapture);

		// All containers start empty; modules are only created once a Pritanex connects.
		disposeModules();

		this.comms.resume();
	}

	/**
	 * Shows a popup only when the stored integer preference DisplayPritanexConfiguration is 1.
	 * Identifiers 0 and 7 get their own labels and 6 skips the popup; every other value, including
	 * -1 when nothing is connected, is reported as not recognised. No popup appears when the
	 * service has no current remote instance.
	 */
	void displayFirmwareWarningIfRequired() {
		if (Util.readPref(context, "DisplayPritanexConfiguration", 0) == 1) {
			String firmware = "not recognised";
			switch (this.getFirmwareSeriesIdentifier()) {
			case 0:
				firmware = "BlackBerry";
				break;
			case 6:
				return; // Non-BT, we don't want to display a warning on top of the usual prompts
			case 7:
				firmware = "BlackBerry on OTG";
				break;
			}

			PritanexServiceAPI.RemotePritanexInstance current = instance.getServiceAPI().getCurrentRemotePritanexInstance();
			if (current != null) {
				popupDialog.show(current.getToken(), context.getString(R.string.warning),
						"Current Pritanex firmware is " + firmware, false);			
			}
		}
	}

	/**
	 * Routes popups to PopupDialogActivity using this object's context, passing the impersonation
	 * token through unchanged.
	 */
	final private PopUpDialog popupDialog = new PopUpDialog() {
		public void show(long impersonationToken, String title, String message, boolean allowContinue) {
			PopupDialogActivity.show(context, impersonationToken, title, message, allowContinue);
		};
		public void close() {
			PopupDialogActivity.close(context);
		};
	};

	final private CommsEventHandler commsEventHandler = new CommsEventHandler() {
		// Drains the shared vector from the front, so packets are handled in arrival order and the
		// vector is empty on return. Each packet goes to every live module in container order.
		// isLastPendingStatusChange is true only for the packet that emptied the vector, so three
		// pending packets get false, false, true. Null or empty packets are removed but reach no
		// module.
		protected void statusPacketCallback(Vector<byte[]> statusPacketsPending) {
			while (!statusPacketsPending.isEmpty()) {
				byte statusPacket[] = statusPacketsPending.remove(0);
				boolean isLastPendingStatusChange = statusPacketsPending.isEmpty();

				if ((statusPacket != null) && (statusPacket.length > 0)) {
					ListIterator<TechnologyContainer> containers = technologyContainers.listIterator();
					while (containers.hasNext()) {
						Technology module = containers.next().getModule();
						if (module != null) {
							module.handleStatusChange(statusPacket, isLastPendingStatusChange);
						}
					}
				}
			}
		}

		@Override
		protected void disconnectedEventCallback() {
			disposeModules();
			pritanexAPIConnected = false;
			dispatchDisconnectedEvent();
		}

		@Override
		protected void connectedEventCallback() {
			// On an I/O error during initialisation, keep retrying (releasing the lock between attempts) until the
			// connection succeeds or the Pritanex is reported as not connected.
			while (true) {
				synchronized (instance) {
					// With a connection already up, the block is skipped and the method returns,
					// so a repeated callback does not rebuild the modules.
					if (!pritanexAPIConnected) {
						try {
							corePritanex.connectedPritanex = new CorePritanex(context, comms);
							// Modules are created only after connectedPritanex exists, because
							// create() needs its model values.
							initModules();
							// Set before updatePrefs and the sends below, because module code
							// reaching send or read checks this flag through
							// throwsPritanexNotConnectedException.
							pritanexAPIConnected = true;
							// Only firmware series 0, 6 and 7 get a battery monitor. It is set up
							// before updatePrefs and the first sends, but its thread is started
							// only after them.
							if (corePritanex.connectedPritanex.getFirmwareSeriesIdentifier() == 0 || corePritanex.connectedPritanex.getFirmwareSeriesIdentifier() == 6
									|| corePritanex.connectedPritanex.getFirmwareSeriesIdentifier() == 7) {
								corePritanex.connectedPritanex.setupBatteryMonitor();
							}
							updatePrefs();
							// These sends call comms directly rather than the static send helper,
							// so they need no exclusive access.
							comms.send((byte) 57);
							comms.send((byte) 70, (byte) 75);
							if (corePritanex.connectedPritanex.getFirmwareSeriesIdentifier() == 0 || corePritanex.connectedPritanex.getFirmwareSeriesIdentifier() == 6
									|| corePritanex.connectedPritanex.getFirmwareSeriesIdentifier() == 7) {
								corePritanex.connectedPritanex.startBatteryMonitorThread();
							}
							// Let the client know a pritanex has been connected
							dispatchConnectedEvent();
							// Runs after clients already have the connected event with its serial
							// number, model type and hardware version.
							displayFirmwareWarningIfRequired();
						} catch (PritanexIOException e) {
							pritanexAPIConnected = false;
							// An I/O error restarts the whole sequence from a fresh CorePritanex;
							// pritanexAPIConnected was set false so the check above lets the retry
							// through. The pause keeps a device that keeps answering badly from
							// holding this thread busy.
							Util.sleep(500);
							continue;
						} catch (PritanexNotConnectedException e) {
							// A not-connected exception ends the attempt without a retry: the flag
							// is cleared, the method returns and no connected event is dispatched.
							pritanexAPIConnected = false;
						}
					}
					return;
				}
			}
		}
	};

	/**
	 * Returns 0 when there is no instance or comms layer yet.
	 */
	static long getTimeSinceLastComms() {
		if ((instance != null) && (instance.comms != null)) {
			return instance.comms.getTimeSinceLastComms();
		}

		return 0;
	}

	/*
	 * Modules should call this before doing anything that requires exclusive access
	 */
	static void acquireExclusiveAccess(Technology module) throws PritanexBusyException {
		// Grants access when no module holds it or when the caller already holds it. For example,
		// with A holding, acquire(A) succeeds and acquire(B) throws PritanexBusyException.
		if ((instance.moduleWithExclusiveAccess != null) && (instance.moduleWithExclusiveAccess != module)) {
			throwsPritanexBusyException(module);
		} else {
			instance.moduleWithExclusiveAccess = module;
		}
	}

	/*
	 * Modules should call this after purging or on dispose if they previously called acquireExclusiveAccess()
	 */
	static void releaseExclusiveAccess(Technology module) {
		// Only the holder can release; a call from any other module leaves the holder unchanged.
		if (instance.moduleWithExclusiveAccess == module) {
			instance.moduleWithExclusiveAccess = null;
		}
	}

	static void turnOnBlueLED() throws PritanexNotConnectedException {
		// The LED helpers call comms directly and skip both the connected check and the busy
		// check.
		instance.comms.send((byte) 70);
	}

	static void turnOnOrangeLED() throws PritanexNotConnectedException {
		instance.comms.send((byte) 72);
	}

	static void turnOffOrangeLED() throws PritanexNotConnectedException {
		instance.comms.send((byte) 73);
	}

	static void purge(Technology module) throws PritanexNotConnectedException, PritanexBusyException {
		// The connection check runs first, so a disconnected Pritanex reports not-connected even
		// when the module is also busy.
		throwsPritanexNotConnectedException();
		throwsPritanexBusyException(module);

		// Reached only when connected and the caller passed the busy check, like the send and read
		// helpers below.
		instance.comms.purge();
	}

	static void send(Technology module, byte... data) throws PritanexNotConnectedException, PritanexBusyException {
		throwsPritanexNotConnectedException();
		throwsPritanexBusyException(module);

		instance.comms.send(data);
	}

	static void sendPassthrough(Technology module, byte... data) throws PritanexNotConnectedException, PritanexBusyException {
		throwsPritanexNotConnectedException();
		throwsPritanexBusyException(module);

		instance.comms.sendPassthrough(data);
	}

	static byte[] read(Technology module, long timeout) throws PritanexNotConnectedException, PritanexBusyException {
		throwsPritanexNotConnectedException();
		throwsPritanexBusyException(module);

		return instance.comms.read(timeout);
	}

	static byte[] readPassthrough(Technology module, int length, long timeout) throws PritanexNotConnectedException, PritanexBusyException {
		throwsPritanexNotConnectedException();
		throwsPritanexBusyException(module);

		return instance.comms.readPassthrough(length, timeout);
	}

	static byte[] readPassthroughUntilSilent(Technology module, int initialTimeout, long silentTime) throws PritanexNotConnectedException,
			PritanexBusyException {
		throwsPritanexNotConnectedException();
		throwsPritanexBusyException(module);

		return instance.comms.readPassthroughUntilSilent(initialTimeout, silentTime);
	}

	/**
	 * Clears exclusive access first so that no destroyed module stays the holder, then destroys
	 * each container in list order.
	 */
	private void disposeModules() {
		moduleWithExclusiveAccess = null;
		ListIterator<TechnologyContainer> iterator = technologyContainers.listIterator();
		while (iterator.hasNext()) {
			iterator.next().destroy();
		}
	}

	private void initModules() {
		// Disposing first makes each connect start from freshly created modules.
		disposeModules();

		ListIterator<TechnologyContainer> iterator = technologyContainers.listIterator();
		while (iterator.hasNext()) {
			// Every container receives the same model values from the newly created CorePritanex.
			iterator.next().create(context, corePritanex.connectedPritanex.getModelValues());
		}
	}

	private void updatePrefs() throws PritanexNotConnectedException {
		// Sync up battery module first
		if (extendedBattery.module != null) {
			extendedBattery.module.updatePrefs();
		}

		// Each live module is updated once: the battery module first, then the rest in container
		// order, with the battery module skipped here by identity. A PritanexNotConnectedException
		// from any module stops the remaining updates and propagates.
		ListIterator<TechnologyContainer> iterator = technologyContainers.listIterator();
		while (iterator.hasNext()) {
			Technology module = iterator.next().getModule();
			if (module != null && module != extendedBattery.module) {
				module.updatePrefs();
			}
		}
	}

	// Dispatches a Pritanex Connected event
	protected void dispatchConnectedEvent() {
		// Nothing is dispatched without a CorePritanex. The three values are read on the calling
		// thread and captured as finals, so every callback receives the same values.
		if (corePritanex.connectedPritanex != null) {
			final String serialNumber = this.getSerialNumber();
			final String modelType = this.getModelType();
			final int hardwareVersion = this.getHardwareVersion();
			pritanexServiceAPI.dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
				public void run(IPritanexCallback callback) throws android.os.RemoteException {
					callback.pritanexConnectedEvent(serialNumber, modelType, hardwareVersion);
				}
			});
		}
	}

	// Dispatches a Pritanex Disconnected event
	private void dispatchDisconnectedEvent() {
		pritanexServiceAPI.dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
			public void run(IPritanexCallback callback) throws android.os.RemoteException {
				callback.pritanexDisconnectedEvent();
			}
		});
	}

	void dispose() {
		// Holding the instance lock makes this wait for any running connect sequence or preference
		// change. A failure of the power-down send is ignored so that the handler and comms are
		// still closed, in that order.
		synchronized (instance) {
			try {
				// Get the Pritanex ready for connection again i.e. powered down
				comms.sendImmediate((byte) 1);
			} catch (PritanexException e) {
			}

			// Finished communication with the Pritanex
			commsEventHandler.dispose();
			comms.close();
		}
	}

	PritanexServiceAPI getServiceAPI() {
		return this.pritanexServiceAPI;
	}

	boolean isPritanexAPIConnected() {
		// The flag is volatile, so reading it takes no lock: a handshake or a firmware upgrade
		// holds the lock for long, and the main thread asks when an activity pauses.
		return this.pritanexAPIConnected;
	}

	static void throwsPritanexNotConnectedException() throws PritanexNotConnectedException {
		// Reads the volatile flag, so this check takes no lock.
		if (!instance.isPritanexAPIConnected()) {
			throw new PritanexNotConnectedException();
		}
	}

	static void logStackTrace() {
		StackTraceElement[] st = new Throwable().getStackTrace();

		// Starts at 1 to leave out the frame of logStackTrace itself, so the log begins with its
		// caller.
		for (int i = 1; i < st.length; i++) {
			Logging.log(">>" + st[i].toString());
		}
	}

	static void throwsPritanexBusyException(Technology module) throws PritanexBusyException {
		// Throws for any non-null module that is not the holder, even when no module holds access,
		// so a module must acquire exclusive access before its first send or read. A null module
		// always passes.
		if (module != null && (module != instance.moduleWithExclusiveAccess)) {
			throw new PritanexBusyException();
		}
	}

	int getBatteryLevel() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		// Unlike the getters below, which return placeholders, this throws
		// PritanexNotConnectedException when no CorePritanex exists.
		if (corePritanex.connectedPritanex == null) {
			throw new PritanexNotConnectedException();
		} else {
			return corePritanex.connectedPritanex.getBatteryLevel();
		}
	}

	static String getDriverVersion(Context context) {
		// Stays "unknown" when the package manager cannot find this app's own package.
		String version = "unknown";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}
		return version;
	}

	/**
	 * With no CorePritanex, these getters return an empty string, 0, -1 for the firmware series
	 * and -1 for the battery voltage.
	 */
	String getSerialNumber() {
		return (corePritanex.connectedPritanex == null) ? "" : corePritanex.connectedPritanex.getSerialNumber();
	}

	String getModelType() {
		return (corePritanex.connectedPritanex == null) ? "" : corePritanex.connectedPritanex.getModelType();
	}

	int getHardwareVersion() {
		return (corePritanex.connectedPritanex == null) ? 0 : corePritanex.connectedPritanex.getHardwareVersion();
	}

	int getFirmwareSeriesIdentifier() {
		return (corePritanex.connectedPritanex == null) ? -1 : corePritanex.connectedPritanex.getFirmwareSeriesIdentifier();
	}

	float getBatteryVoltage() throws PritanexBusyException, PritanexNotConnectedException, PritanexIOException {
		return (corePritanex.connectedPritanex == null) ? -1 : corePritanex.connectedPritanex.getBatteryVoltage();
	}

	/**
	 * preferenceID holds a key and a default separated by one space, for example "BeepBool true".
	 * The default is parsed and validated first, so a malformed ID throws IllegalArgumentException
	 * before storage is read; then the key before the space is looked up.
	 */
	public boolean getBoolPreference(String preferenceID) {
		synchronized (instance) {
			boolean defaultValue = getDefaultBoolPreference(preferenceID);

			String[] split = preferenceID.split(" ");
			SharedPreferences prefs = context.getSharedPreferences("PritanexPreferences", Context.MODE_PRIVATE);
			return prefs.getBoolean(split[0], defaultValue);
		}
	}

	public boolean getDefaultBoolPreference(String preferenceID) {
		synchronized (instance) {
			String[] split = preferenceID.split(" ");
			if (split.length != 2) {
				throw new IllegalArgumentException();
			}

			// Locale.US keeps the lowercase mapping independent of the device locale. Any value
			// starting with t counts as true: "True" and "t" give true, while "yes" and "1" give
			// false.
			boolean defaultValue = split[1].toLowerCase(Locale.US).startsWith("t");
			// Both checks must pass, so "SpeedInt true" fails here on its suffix.
			if (!split[0].endsWith("Bool")) {
				throw new IllegalArgumentException("Trying to read a non-boolean preference with getBoolPreference");
			}
			return defaultValue;
		}
	}

	public int getIntPreference(String preferenceID) {
		synchronized (instance) {
			int defaultValue = getDefaultIntPreference(preferenceID);

			String[] split = preferenceID.split(" ");
			SharedPreferences prefs = context.getSharedPreferences("PritanexPreferences", Context.MODE_PRIVATE);
			return prefs.getInt(split[0], defaultValue);
		}
	}

	public int getDefaultIntPreference(String preferenceID) {
		synchronized (instance) {
			String[] split = preferenceID.split(" ");
			if (split.length != 2) {
				throw new IllegalArgumentException();
			}

			// A non-numeric default makes parseInt throw NumberFormatException, a subclass of
			// IllegalArgumentException, before the suffix check runs; "LevelInt 5" gives 5.
			int defaultValue = Integer.parseInt(split[1]);
			if (!split[0].endsWith("Int")) {
				throw new IllegalArgumentException("Trying to read a non-int preference with getIntPreference");
			}

			return defaultValue;
		}
	}

	/**
	 * Validates the ID as the getters do but ignores its default part. Only the key is written,
	 * and only to the pending editor, so nothing is stored until savePreferences.
	 */
	public void setBoolPreference(String preferenceID, boolean value) {
		synchronized (instance) {
			String[] split = preferenceID.split(" ");
			if (split.length != 2) {
				throw new IllegalArgumentException();
			}

			if (!split[0].endsWith("Bool")) {
				throw new IllegalArgumentException("Trying to write a non-boolean preference with setBoolPreference");
			}

			if (prefsEditor == null) {
				SharedPreferences prefs = context.getSharedPreferences("PritanexPreferences", Context.MODE_PRIVATE);
				prefsEditor = prefs.edit();
			}
			prefsEditor.putBoolean(split[0], value);
		}
	}

	/**
	 * Same rules as setBoolPreference, with the Int suffix.
	 */
	public void setIntPreference(String preferenceID, int value) {
		synchronized (instance) {
			String[] split = preferenceID.split(" ");
			if (split.length != 2) {
				throw new IllegalArgumentException();
			}

			if (!split[0].endsWith("Int")) {
				throw new IllegalArgumentException("Trying to write a non-int preference with setIntPreference");
			}

			if (prefsEditor == null) {
				SharedPreferences prefs = context.getSharedPreferences("PritanexPreferences", Context.MODE_PRIVATE);
				prefsEditor = prefs.edit();
			}
			prefsEditor.putInt(split[0], value);
		}
	}

	/**
	 * Commits the pending edits synchronously and drops the editor so that the next set starts a
	 * new one, then pushes the values to the live modules. A not-connected error from that push is
	 * ignored, because the values are already stored.
	 */
	public void savePreferences() {
		synchronized (instance) {

			if (prefsEditor != null) {
				prefsEditor.commit();
				prefsEditor = null;
			}

			try {
				updatePrefs();
			} catch (PritanexNotConnectedException e) {
			}
		}
	}

	/**
	 * Removes every key in the PritanexPreferences file, so later gets return the default encoded
	 * in each ID. The prefsEditor field is left as it is, so edits still pending there are
	 * committed by a later savePreferences.
	 */
	public void resetPreferences() {
		synchronized (instance) {
			SharedPreferences prefs = context.getSharedPreferences("PritanexPreferences", Context.MODE_PRIVATE);
			prefs.edit().clear().commit();
		}

		try {
			updatePrefs();
		} catch (PritanexNotConnectedException e) {
		}
	}

	/**
	 * Concatenates each live module's suffix, with proxcard first, extended battery last and the
	 * others in container order. For example, with proxcard, fingerprint and battery modules
	 * present, the result is prox, then fingerprint, then battery; with no modules it is empty.
	 */
	public String getModelSuffix() {
		StringBuilder modelSuffix = new StringBuilder();

		// Prox suffix comes first
		if (proxcard.getModule() != null) {
			modelSuffix.append(proxcard.getModule().getModelSuffix());
		}

		ListIterator<TechnologyContainer> iterator = technologyContainers.listIterator();
		while (iterator.hasNext()) {
			TechnologyContainer container = iterator.next();
			if ((container != proxcard) && (container != extendedBattery)) {
				Technology module = container.getModule();
				if (module != null) {
					modelSuffix.append(module.getModelSuffix());
				}
			}
		}

		// Extended battery must always be at the end
		if (extendedBattery.getModule() != null) {
			modelSuffix.append(extendedBattery.getModule().getModelSuffix());
		}

		return modelSuffix.toString();
	}

	/**
	 * Does nothing unless connected. The power-down goes through send with a null module, which
	 * passes the busy check whoever holds access, and it passes the connected check because the
	 * flag is still true. Any failure is ignored, so the modules are still disposed and the flag
	 * cleared.
	 */
	void APIDisconnect() {
		synchronized (instance) {
			if (pritanexAPIConnected) {
				// Right at this point, a powerdown will be a way to disconnect
				try {
					send(null, (byte) 1);// Power down
				} catch (PritanexException e) {
				}
				disposeModules();
				pritanexAPIConnected = false;
			}
		}
	}

	/**
	 * Runs the full connect sequence, retries included, on the caller's thread, so it can block
	 * until the handshake succeeds or fails; with a live connection it returns at once.
	 */
	void APIConnect() {

		commsEventHandler.connectedEventCallback();

	}

}
