/*
 * Holds the active passport module, starting as PassportNone; create always disposes the current
 * module before choosing a new one.
 */
package com.pritanex;

import android.content.Context;

class PassportTechnologyContainer extends TechnologyContainer {

    PassportTechnology module = new PassportNone();

    void create(Context androidContext, int[] modelModuleNumbers) {
        destroy();
        // Bit 0x20 of feature byte 4 is the passport flag that PrivateAPI.getModelInfo sets.
        if ((modelModuleNumbers[4] & 0x20) != 0) {
            module = new PassportAccessOcr310();
        }
    }

    void destroy() {
        module.dispose();
        module = new PassportNone();
    }

    @Override
    Technology getModule() {
        return module;
    }
}
