/*
 * Holds the extended-battery handler for the connected unit and rebuilds it from the model number;
 * module is never null and falls back to ExtendedBatteryNone.
 */
package com.pritanex;

import android.content.Context;

class ExtendedBatteryTechnologyContainer extends TechnologyContainer
{
    ExtendedBatteryTechnology module = new ExtendedBatteryNone();
    
    @Override
    void create(final Context context, final int[] modelNumber)
    {
        // Disposes the previous handler first, so a proprietary one unregisters its receivers.
        destroy();
        // Bit value 2 of element 5 selects the proprietary handler: 3 & 2 = 2 selects it, while 4
        // & 2 = 0 keeps the fallback, as do shorter arrays.
        if (modelNumber.length > 5)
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
