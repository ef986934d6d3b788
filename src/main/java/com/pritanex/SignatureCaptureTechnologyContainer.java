/*
 * Chooses SignatureCaptureProprietary when model byte 4 has bit 0x40 set, and keeps
 * SignatureCaptureNone otherwise.
 */
package com.pritanex;

import android.content.Context;

class SignatureCaptureTechnologyContainer extends TechnologyContainer {
	SignatureCaptureTechnology module = new SignatureCaptureNone();

	@Override
	void create(Context context, int[] modelValues) {
		// Disposes the previous module first, so calling create again never leaves two modules
		// live.
		destroy();
		if (modelValues.length > 4) {
			int b = modelValues[4];
			if ((b & 0x40) != 0)
				module = new SignatureCaptureProprietary();
		}
	}

	@Override
	void destroy() {
		module.dispose();
		module = new SignatureCaptureNone();
	}

	@Override
	Technology getModule() {
		return module;
	}
}
