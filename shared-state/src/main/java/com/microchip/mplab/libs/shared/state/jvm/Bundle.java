package com.microchip.mplab.libs.shared.state.jvm;

import org.openide.util.NbBundle;

class Bundle {
    /**
     * @return The localized error message for a failed attempt to delete a directory.
     */
    static String Try_Deleting_Dir_Error_Message(Object error_message, Object mplabcomm_path) {   
        // The key must exist in this package's Bundle properties; the error message and the shared
        // folder fill its placeholders.
        return NbBundle.getMessage(Bundle.class, "Try_Deleting_Dir_Error_Message", error_message, mplabcomm_path);
    }

    private Bundle() { 
    }
}
