/*
 * write(byte[]) forwards the whole array to write(b, 0, b.length), so a null array fails there.
 */
package com.pritanex;

/**
 * java.io.ByteArrayOutputStream whose write(byte[]) declares no IOException, as nothing in memory
 * can fail.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	@Override
	public void write(byte[] b) {
		write(b, 0, b.length);
	}
}
