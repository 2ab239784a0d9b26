package com.microchip.mplab.libs.shared.state.jvm;

import org.openide.util.NbBundle;

class Bundle {
    /**
     * @return The localized error message for a failed attempt to delete a directory.
     */
    static String Try_Deleting_Dir_Error_Message(Object path, Object exception) {   
        // The key must exist in this package's Bundle properties; path and exception fill its
        // placeholders.
        return NbBundle.getMessage(Bundle.class, "Try_Deleting_Dir_Error_Message", path, exception);
    }

    private void Bundle() { 
    }
}
