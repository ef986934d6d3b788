/*
 * Area-imager engine identified by model module number 7, otherwise inheriting all behaviour.
 */
package com.pritanex;

public class BarcodeN5600 extends BarcodeAreaImager
{
	@Override
	int getModelModuleNumber()
	{
		return 7;
	}

	@Override
	String getDebugName()
	{
		return "BarcodeN5600";
	}
}
