/*
 * Holds the single active proxcard module, chosen from the reader's model values and defaulting to
 * ProxcardNone.
 */
package com.pritanex;

import android.content.Context;

class ProxcardTechnologyContainer extends TechnologyContainer {
	ProxcardTechnology module;
	ProxcardTechnologyContainer() {
		module = new ProxcardNone();
	}
	/**
	 * The old module is disposed first so its scan thread stops. modelValues[3] then picks the
	 * type, and an unlisted value leaves the ProxcardNone that destroy installed.
	 */
	void create(Context context, int[] modelValues) {
		destroy();
		switch (modelValues[3]) {
		case 0x04:
			module = new ProxcardPhilips(); break;
		case 0x07:
			module = new ProxcardACGLF(); break;
		case 0x08:
			module = new ProxcardEprox(); break;
		case 0x0a:
			module = new ProxcardAgrident(); break;
		case 0x0b:
			module = new ProxcardiClass(); break;
		case 0x0c:
			module = new ProxcardBatag(); break;

		case 0x0d:
			module = new ProxcardThingMagic(); break;
		case 0x0e:
			module = new ProxcardiClassSE(); break;
		case 0x0f:
			module = new ProxcardAgridentPET(); break;
		case 0x10:
			module = new ProxcardAgridentABR200(); break;
		}
	}
	void destroy() {
		module.dispose();
		module = new ProxcardNone();
	}
	Technology getModule() {
		return module;
	}
}
