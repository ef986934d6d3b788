package com.pritanex;

import android.content.Context;

/**
 * Base class for technology containers. The purpose of the
 * containers is to keep track of active technology implementations.
 * 
 *
 */
abstract class TechnologyContainer {
	
	abstract void create(Context ctx, int[] moduleVersions);
	
	abstract void destroy();

	abstract Technology getModule();

}
