/*
 * Holder types for a Huffman code's bits and length, and a mutable int.
 */
package com.pritanex;

class WsqHelper
{
	public WsqHelper() {}

	static class HuffmanBitfields {
		int bits;
		int length;
	}
	
	static class MutableInt {
		public MutableInt() {}
		public MutableInt (int i) {
			value = i;
		}
		int value;
	}
}
