package com.pritanex;

import android.content.Context;

class ExtendedBatteryTechnologyContainer extends TechnologyContainer
{
    ExtendedBatteryTechnology module = new ExtendedBatteryNone();
    
    @Override
    void create(final Context context, final int[] modelNumber)
    {
        // Disposes the previous module first so its receivers are released before any replacement.
        destroy();
        // Checks only that the array is not empty, then reads index 5, so arrays of one to five
        // elements throw ArrayIndexOutOfBoundsException.
        if (modelNumber.length > 0)
        {
            // Extended battery capability bit
            if ((modelNumber[5] & 2) != 0)
            {
                module = new ExtendedBatteryProprietary(context);
            }
        }
    }
    
    @Override
    void destroy()
    {
        module.dispose();
        module = new ExtendedBatteryNone();
    }
    
    @Override
    ExtendedBatteryTechnology getModule()
    {
        return module;
    }
}
