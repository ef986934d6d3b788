/*
 * Same behaviour and debug name as BarcodeN5600, but reports module number 6.
 */
package com.pritanex;

public class BarcodeN5600Laser extends BarcodeN5600
{
	@Override
	int getModelModuleNumber()
	{
		return 6;
	}
}
