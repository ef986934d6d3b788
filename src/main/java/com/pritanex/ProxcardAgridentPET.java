package com.pritanex;

/**
 * Low (Radio Engine) Module: 6
 * 
 */

public class ProxcardAgridentPET extends ProxcardAgrident {
    String getModelSuffix() {
        return "";
    }
}
