/*
 * Builds the shared, file-backed map of tool reservations keyed by serial number; each call opens
 * a new map over the same file.
 */
package com.microchip.mplab.libs.shared.state.usb;

import com.microchip.mplab.ipc.SharedMapChronicle;
import com.microchip.mplab.ipc.dto.ToolReservation;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.util.SharedStatePaths;

import java.io.IOException;
import java.nio.file.Path;

public class ToolReservationsFactory {

   /**
    * Always opens the default storage path. With true, recovery of a corrupted file is requested.
    */
   public SharedMap<CharSequence, ToolReservation> createReservationStore(boolean recoverCorruptedFile)
       throws IOException {
      // The path comes from SharedStatePaths.getDefault(), so a caller's own SharedStatePaths does
      // not change which file opens.
      Path toolReservationsDat = SharedStatePaths.getDefault().getToolReservationsStorage();

      // entries and averageKey size the map for about 50 reservations with keys near the sample's
      // length.
      return SharedMapChronicle.SharedMapBuilder.<CharSequence, ToolReservation>of("tool-reservations", toolReservationsDat.toFile())
               .recoverCorruptedFile(recoverCorruptedFile)
               .keyValue(CharSequence.class, ToolReservation.class)
               .entries(50)
               .averageKey("mchp01234678901234567890")
               .build();
   }

}
