/*
 * Exposes connectedPritanex through getModule; create and destroy do nothing, so getModule returns
 * null until that field is assigned.
 */
package com.pritanex;

import android.content.Context;

class CorePritanexTechnologyContainer extends TechnologyContainer {
	
	CorePritanex connectedPritanex = null;
	
	@Override
	void create(Context context, int[] modelValues) {
	}
	
	@Override
	void destroy() {
	}
	
	@Override
	Technology getModule() {
		return connectedPritanex;
	}
}
