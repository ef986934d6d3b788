package com.pritanex;

/**
 * MagstripeTechnology container class for no Technology in particular.
 */
class MagstripeNone extends MagstripeTechnology {
	// Inherited from superclass
	@Override
	int getModelModuleNumber() {
		// Module number 0 stands for no magstripe module; the container installs this class by
		// default.
		return 0;
	}

	// Inherited from superclass
	@Override
	protected byte[] getEnterPassthroughCommand() {
		return null;
	}

	// Overriden method. Inherited from superclass
	@Override
	public boolean isMagstripeSupported() {
		return false;
	}

	// Inherited from superclass
	@Override
	String getModelSuffix() {
		return "";	
	}

	// Inherited from superclass
	@Override
	String getDebugName() {
		return "MagstripeNone";
	}

	// Inherited from superclass
	@Override
	void updatePrefs() throws PritanexNotConnectedException {}

	// Overriden method. Inherited from superclass
	@Override
	protected void dispose() {}
	
	// Overriden method. Inherited from superclass
	@Override
	void handleStatusChange(byte[] status, boolean firstChangeNotification) {}
}
