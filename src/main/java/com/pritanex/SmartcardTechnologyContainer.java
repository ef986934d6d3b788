/*
 * Holds the active smartcard technology, starting as SmartcardNone, and picks an implementation
 * from the third module version entry.
 */
package com.pritanex;

import android.content.Context;

class SmartcardTechnologyContainer extends TechnologyContainer {
	
	SmartcardTechnology module;
	
	SmartcardTechnologyContainer() {
		module = new SmartcardNone(); 
	}
	
	@Override
	void create(Context ctx, int[] moduleVersions) {
		// The previous module is disposed and reset first, so repeated create calls are allowed.
		// Example: {a, b, 3} gives the audio-jack reader, while {a, b} or {a, b, 2} stays
		// SmartcardNone.
		destroy();

		if (moduleVersions.length >= 3) {
			if (moduleVersions[2] == 1) {
				Logging.log("created SmartcardProprietary instance"); 
				module = new SmartcardProprietary();
			} else if (moduleVersions[2] == 3) {
				Logging.log("created SmartcardAudioJack instance"); 
				module = new SmartcardAudioJackDeftun();
			}
		}
	}

	@Override
	void destroy() {
		module.dispose();
		module = new SmartcardNone();
	}

	@Override
	Technology getModule() {
		return module;
	}

}
