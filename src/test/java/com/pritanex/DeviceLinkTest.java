package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Device;

public class DeviceLinkTest extends DeviceTestBase {

	@Test
	public void generalTabShowsTheDeviceAsItConnectsDisconnectsAndConnectsAgain() throws Exception {
		connect(5, 0, 1, 0, 0, 0);
		String screen = host.screen();
		assertTrue(screen.contains("Model: S-5020"));
		assertTrue(screen.contains("Serial number: 12345678"));
		assertTrue(screen.contains("Firmware version: 1.0.0"));
		assertTrue(screen.contains("Hardware version: 1.5"));
		device.command("unplug");
		assertTrue(host.waitForText("Pritanex disconnected", 10).contains("Pritanex disconnected"));
		device.command("plug");
		assertTrue(host.waitForText("Battery level", 20).contains("Model: S-5020"));
	}

	@Test
	public void buttonsDemoShowsPressesAndReleases() throws Exception {
		connect(5, 0, 0, 0, 0, 0);
		openDemo("Buttons Demo");
		host.waitForText("Right button: Released", 10);
		device.command("left press");
		assertTrue(host.waitForText("Left button: Pressed", 5).contains("Left button: Pressed"));
		device.command("right press");
		device.command("left release");
		String screen = host.waitForText("Left button: Released", 5);
		assertTrue(screen.contains("Left button: Released"));
		assertTrue(screen.contains("Right button: Pressed"));
	}

	@Test
	public void batteryLevelAndVoltageFollowTheDevice() throws Exception {
		connect(5, 0, 0, 0, 0, 0);
		device.command("battery 3.6");
		assertEquals(3.6, host.call(() -> PrivateAPI.getBatteryVoltage()), 0.01);
		assertEquals(5, (int) host.call(() -> Pritanex.getInstance().getBatteryLevel()));
		device.command("battery 3.9");
		assertEquals(65, (int) host.call(() -> Pritanex.getInstance().getBatteryLevel()));
		// on charge the same voltage reads lower
		device.command("charger on");
		host.waitFor(0.5);
		assertTrue(host.call(() -> Pritanex.getInstance().getBatteryLevel()) < 65);
	}

	@Test
	public void escapedBytesCrossTheBridgeBothWays() throws Exception {
		device = new Device("localhost", 2013, 2014, "12345678", new int[] { 0 }, 5);
		device.version = new int[] { 2, 3, 16 };
		host.start();
		device.plug();
		// dozens of frames to the device, whose counters pass 02, 03 and 10, are all acknowledged
		assertTrue(host.waitForText("Battery level", 20).contains("Firmware version: 2.3.16"));
	}

	@Test
	public void modelValuesChooseTheModules() throws Exception {
		// no barcode, magstripe, passport and signature capture, extended battery
		connect(5, 0, 1, 0, 0, 0x60, 0x02);
		assertTrue(host.screen().contains("Model: S-5060-SIG+"));
	}

	/** Opens the service for another app, whose callbacks' names go to events. */
	private IPritanexService openOtherApp(long token, List<String> events) throws Exception {
		IPritanexService service = PritanexRemote.getServiceAPINonBlocking();
		final Binder binder = new Binder();
		IPritanexCallback other = (IPritanexCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPritanexCallback.class }, (proxy, method, args) -> {
					if (method.getName().equals("asBinder"))
						return binder;
					events.add(method.getName());
					return null;
				});
		service.pritanexOpen(token, "Other app", other);
		return service;
	}

	@Test
	public void anotherAppTakesTheDeviceWhileThisOneIsPausedAndGivesItBack() throws Exception {
		connect(5, 0, 0, 0, 0, 0);
		final List<String> otherEvents = new CopyOnWriteArrayList<>();
		final IPritanexService service = openOtherApp(99, otherEvents);
		host.call(() -> {
			service.acquirePritanex(99);
			return null;
		});
		// queued behind this app, which keeps the device
		int powerDowns = device.received[0x01];
		assertTrue(host.call(() -> Pritanex.getInstance().isConnected()));

		// this app pauses: the other app owns the device, which is powered down and connected again
		host.pause();
		host.waitFor(3);
		assertEquals(powerDowns + 1, device.received[0x01]);
		assertTrue(otherEvents.contains("pritanexConnectedEvent"));
		assertTrue(host.call(() -> service.isConnected_v2(99, new RemotePritanexException())));

		// the other app lets go and this one resumes: the device changes owner once more
		host.call(() -> {
			service.releasePritanex(99);
			return null;
		});
		host.resume();
		assertTrue(host.waitForText("Battery level", 20).contains("Pritanex connected"));
		assertEquals(powerDowns + 2, device.received[0x01]);
	}

	@Test
	public void aBackgroundAppGetsTheDeviceWhenTheOwnerLetsGoAfterTheBackgroundDelay() throws Exception {
		connect(5, 0, 0, 0, 0, 0);
		final List<String> otherEvents = new CopyOnWriteArrayList<>();
		final IPritanexService service = openOtherApp(98, otherEvents);
		host.call(() -> {
			service.setBackgroundPriority(98, true);
			service.acquirePritanex(98);
			return null;
		});
		// its delay passes while this app holds the device
		host.waitFor(4);
		assertFalse(otherEvents.contains("pritanexAcquiredExclusiveAccessEvent"));
		// this app pauses and lets go: the background app gets the device after a new delay
		host.pause();
		host.waitFor(4);
		assertTrue(otherEvents.contains("pritanexAcquiredExclusiveAccessEvent"));
	}
}
