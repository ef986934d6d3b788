package com.pritanex;

import android.content.Context;

/**
 * Container class for storing available functionality in the string of MST
 * available in Pritanex; in case the connected Pritanex isn't supporting MST,
 * Magstripe functionality will be ignored by being represented by the
 * MagstripeNone subclass.
 */
class MagstripeTechnologyContainer extends TechnologyContainer {
	
	MagstripeTechnology module = new MagstripeNone();
	
	void create(Context context, int[] modulesActivated) {
		// Disposes of the previous module first, so that calling create again does not leave a
		// live module behind.
		destroy();
		
		// Index 1 holds the magstripe module number; 1 selects Magtek, and anything else, or a
		// shorter array, keeps MagstripeNone.
		if (modulesActivated.length > 1) {
			if (modulesActivated[1] == 1)
				module = new MagstripeMagtek();
		}
	}
	
	void destroy() {
		module.dispose();
		module = new MagstripeNone();
	}
	
	Technology getModule() {
		return module;
	}

}
