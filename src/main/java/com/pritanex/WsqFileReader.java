/*
 * Reads big-endian unsigned values from a WSQ byte array, each read advancing a shared offset;
 * eight Huffman table slots are preallocated.
 */
package com.pritanex;

class WsqFileReader {
	byte[] rawWsqBytes;
	int rawWsqByteOffset;
	
	WsqDecoder.HuffmanTable[] installedHuffmanTables;	
	
	public long readLong()
	{
		// unsigned
		int a = rawWsqBytes[rawWsqByteOffset++];
		int b = rawWsqBytes[rawWsqByteOffset++];
		int c = rawWsqBytes[rawWsqByteOffset++];
		int d = rawWsqBytes[rawWsqByteOffset++];
		
		// Masking each byte into a long keeps the 32-bit value unsigned, so FF FF FF FF gives
		// 4294967295.
		return ((a & 0xFFL) << 24) | ((b & 0xFFL) << 16) | ((c & 0xFFL) << 8) | (d & 0xFFL); 
		
	}
	
	public int readShort()
	{
		// unsigned
		byte a = rawWsqBytes[rawWsqByteOffset++];
		byte b = rawWsqBytes[rawWsqByteOffset++];
		return (((a & 0xFF) << 8) | (b & 0xFF));
	}
	
	public int readByte()
	{
		// unsigned
		byte a = rawWsqBytes[rawWsqByteOffset++];
		return (a & 0xFF);
	}
	
	public byte[] readBytes (int count)
	{
		byte[] ret = new byte[count];
		
		int i = 0;
		while (i < count) {
			ret[i] = rawWsqBytes[rawWsqByteOffset++];
			i++;
		}
		return ret;
	}

	WsqFileReader (byte[] rawWsqBytes) {
		this.rawWsqBytes = rawWsqBytes;
		rawWsqByteOffset = 0;
		
		installedHuffmanTables = new WsqDecoder.HuffmanTable[8];
		for (int i = 0; i < 8; i++) {
			installedHuffmanTables[i] = new WsqDecoder.HuffmanTable();
		}
	}
}
