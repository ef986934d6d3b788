/*
 * Chooses the barcode module from the first model value. create disposes the current module and
 * then installs the class matching that code, and getModule returns whichever module is current.
 */
package com.pritanex;

import android.content.Context;

class BarcodeTechnologyContainer extends TechnologyContainer {
	BarcodeTechnology module = new BarcodeNone();

	@Override
	void create(Context context, int[] modelValues) {
		// Because destroy leaves a fresh BarcodeNone, codes 0 to 2, any code not listed and an
		// empty array all end with BarcodeNone as the module.
		destroy();

		// Work out which module we're using
		if (modelValues.length > 0) {
			switch (modelValues[0]) {
			case 0: // NONE
			case 1: // CS10
			case 2: // CS30CM
				break;
			case 3: // INTERMEC_EV15
				module = new BarcodeIntermecEV15();
				break;
			case 4: // AREAIMAGER
				module = new BarcodeAreaImager();
				break;
			case 5: // METROLOGIC_IS4920
				module = new BarcodeMetrologicIS4920();
				break;
			case 6: // CHAMPTEK_MCR14
				module = new BarcodeChamptekMCR14();
				break;
			case 7: // N5600
				module = new BarcodeN5600();
				break;
			case 8: // N5600_LASER
				module = new BarcodeN5600Laser();
				break;
			}
		}
	}

	@Override
	void destroy() {
		module.dispose();
		module = new BarcodeNone();
	}

	@Override
	Technology getModule() {
		return module;
	}

}
