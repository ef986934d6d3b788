/*
 * Holds the one fingerprint module for the device, picked from the model values by create and put
 * back to FingerprintNone by destroy, so module is never null.
 */
package com.pritanex;

import android.content.Context;

class FingerprintTechnologyContainer extends TechnologyContainer {
	FingerprintTechnology module = new FingerprintNone();

	@Override
	void create(Context context, int[] modelValues) {
		// Disposing first means a re-create never leaves the old module alive; with fewer than
		// five model values, or both bits clear, FingerprintNone stays.
		destroy();
		if (modelValues.length > 4) {
			// Bits 4-3 of model value 4 choose the fingerprint module (see PrivateAPI).
			// It sits behind the serial passthrough (EC baud), so it frames as on a UART.
			switch (modelValues[4] & 0x18) {
			case 0x10:
				module = new FingerprintSagem(false); break;
			case 0x08:
				module = new FingerprintSagemWSQ(false); break;
			case 0x18:
				module = new FingerprintSagemPIV(false); break;
			}
		}
	}

	@Override
	void destroy() {
		module.dispose();
		module = new FingerprintNone();
	}

	@Override
	Technology getModule() {
		return module;
	}
}
