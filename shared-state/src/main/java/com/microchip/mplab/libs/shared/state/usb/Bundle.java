/*
 * Builds localized messages for tool reservation outcomes. It looks up each key in this package's
 * NetBeans resource bundle through NbBundle and fills the given values into that message's
 * pattern.
 */
package com.microchip.mplab.libs.shared.state.usb;

class Bundle {


   /**
    * The two arguments fill the placeholders {0} and {1} of the message, in that order.
    */
   static String enforce_tool_reservation_mutex(Object mplabcomm_path, Object error_message) {
      return org.openide.util.NbBundle.getMessage(Bundle.class, "enforce_tool_reservation_mutex", mplabcomm_path, error_message);
   }

   static String fail_insert_serialnumber(Object serial_number) {
      return org.openide.util.NbBundle.getMessage(Bundle.class, "fail_insert_serialnumber", serial_number);
   }

   static String fail_to_single_client(Object mplabcomm_path, Object error_message) {
      return org.openide.util.NbBundle.getMessage(Bundle.class, "fail_to_single_client", mplabcomm_path, error_message);
   }

   static String serialnumber_in_use(Object serial_number) {
      return org.openide.util.NbBundle.getMessage(Bundle.class, "serialnumber_in_use", serial_number);
   }


   /**
    * Only the static helpers are used, so no instances are created.
    */
   private Bundle() {
   }
}
