/*
 * Checks CRC.computeChecksum on the standard check input 123456789, starting from 0 and from
 * 0xFFFF.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRCTest {

	@Test
	public void crcIsTheCcittCrc16WhateverItStartsFrom() {
		byte[] check = "123456789".getBytes();
		// XModem's, as the passport firmware blocks carry it
		assertEquals(0x31C3, CRC.computeChecksum(0, check));
		// Starting from 0xFFFF gives the CCITT-FALSE check value.
		assertEquals(0x29B1, CRC.computeChecksum(0xFFFF, check));
	}
}
