package com.microchip.mplab.libs.shared.state.services;

import com.microchip.mplab.ipc.spi.ToolReservedByExternalProcess;

import java.io.Closeable;

/**
 * Closing a manager ends its use of the shared reservation store.
 */
public interface ToolReservationManager extends Closeable {

   /**
    * Reserve the tool for this MPLAB X client
    *
    * @param serialNumber
    * @return the result of the reservation attempt
    */
   ToolReservationResult reserveTool(String serialNumber);

   /**
    * Release the tool reservation
    *
    * @param serialNumber
    * @return true if a reservation for the tool was removed, false otherwise
    */
   boolean releaseTool(String serialNumber);


   /**
    * Immutable outcome of a reserve call. On refusal the PID is the current holder's; otherwise it
    * is this process's PID.
    */
   class ToolReservationResult {
      private final String message;
      private final boolean success;
      private final int pid;


      public ToolReservationResult(boolean success, String message, int pid) {
         this.message = message;
         this.success = success;
         this.pid     = pid;
      }

      public String getMessage() {
         return message;
      }

      public int getPid() {
         return pid;
      }

      public boolean succeeded() {
         return success;
      }

      /**
       * Does nothing on success. Otherwise it throws with the PID appended, for example "<message>
       * (PID: 1234)".
       */
      public void throwOnError() throws ToolReservedByExternalProcess {
         if (succeeded()) {
            return;
         }
         throw new ToolReservedByExternalProcess(this.getMessage() + " (PID: " + this.getPid() + ")");
      }
   }


}
