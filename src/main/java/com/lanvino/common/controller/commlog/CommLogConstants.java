package com.lanvino.common.controller.commlog;

import com.lanvino.common.util.Utils;

/**
 * Constants used among Bria elements to access shared call log information.
 */
public final class CommLogConstants 
{

    /**
     * Content authority built from the package name, e.g. "a.b" gives "a.b.commlog".
     */
    public static String getAuthority() {
        return String.format("%s.commlog", Utils.getPackageName());
    }
        
    
}
