package com.pritanex;

import com.pritanex.jni.OpenJPEGDecoder;

/**
 * Class for decoding JPEG2000 coded images to BMP coded images.
 */
public class Jpeg2kDecoder {

	/**
	 * The rge argument is unused. Offset and length pick the encoded image out of the larger
	 * buffer.
	 */
	static public byte[] decodeJpeg2k(byte[] imageData, int offset,
			int length, RemotePritanexException rge) {
		byte[] data = Util.subArray(imageData, offset, length);
		return OpenJPEGDecoder.decodeJPEG2k(data);
	}

}
