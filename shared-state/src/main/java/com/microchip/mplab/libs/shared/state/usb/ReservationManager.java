/*
 * Records which process holds each tool, keyed by serial number, in a store shared between
 * processes, and grants or refuses reservations from it. reserveTool first honours the bypass
 * property. If the store opened, it checks and writes the entry under the store's per-key lock in
 * readyReserveTool; without a store, the strict property decides whether to allow or refuse. A
 * failed lock makes both reserve and release close and reopen the store, then retry up to a cap on
 * failed lock attempts. The watcher manager supplies this process's PID, judges whether another
 * holder is still running, and tracks this JVM's entry as reservations are gained and the store
 * empties; close deletes the store file when nothing remains reserved.
 */
package com.microchip.mplab.libs.shared.state.usb;

import com.microchip.mplab.ipc.dto.ToolReservation;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.spi.SharedMapContext;
import com.microchip.mplab.ipc.util.SharedStatePaths;
import com.microchip.mplab.libs.shared.state.jvm.JavaWatcherManager;
import com.microchip.mplab.libs.shared.state.services.ToolReservationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A set of utility methods for tracking, and locking, tools by serial number.
 *
 * Note that all attempts to access and modify the store are guarded.
 *
 * The ipc.tool.reservation.mutex.strict property will make tool reservation
 * fail when the reservation store can't be opened.
 *
 * For example, passing -J-Dipc.tool.reservation.mutex.strict=true
 * when launching MPLAB X.
 *
 * The ipc.tool.reservation.mutex.bypass property will make this module
 * only bypass the tool reservation logic.
 *
 *
 */
public class ReservationManager implements ToolReservationManager {

   public static final Logger LOGGER = Logger.getLogger(ReservationManager.class.getName());

   static final String IPC_TOOL_RESERVATION_MUTEX_STRICT = "ipc.tool.reservation.mutex.strict";
   public static final String IPC_TOOL_RESERVATION_MUTEX_BYPASS = "ipc.tool.reservation.mutex.bypass";

   /**
    * Boolean.getBoolean is true only when the system property equals "true", ignoring case. Both
    * flags are read once per instance by field initializers, which run before either constructor
    * body, so bypassMutex is already set when the package-private constructor tests it.
    */
   private final boolean strictMutex = Boolean.getBoolean(IPC_TOOL_RESERVATION_MUTEX_STRICT);
   private final boolean bypassMutex = Boolean.getBoolean(IPC_TOOL_RESERVATION_MUTEX_BYPASS);

   private final JavaWatcherManager watcherManager;
   private final ToolReservationsFactory storageFactory;
   private final SharedStatePaths paths;

   /**
    * Null when bypass is active, when opening the store failed, or after a reload failed.
    * reserveTool and releaseTool test it before use and treat null as an unavailable store.
    */
   private SharedMap<CharSequence, ToolReservation> toolReservations;


   public ReservationManager() {

      // Delegates with all nulls so the default factory, paths and watcher manager are used; by
      // the time the checks below run, the store is already opened or left null.
      this(null, null, null);

      try {
         if (bypassMutex) {
            return;
         }

         // Returns early when the watcher cannot start, keeping whatever store the delegate
         // constructor opened.
         if (!watcherManager.isReadyToStart()) {
            LOGGER.log(Level.INFO, () -> "watcherManager can't be started, will not load ToolReservation store");
            return;
         }

         if (toolReservations == null) {
            LOGGER.log(Level.SEVERE, () -> "Tool reservation store not created");
         }
         else {

            if (Boolean.getBoolean(JavaWatcherManager.DUMP_STORE_PROP)) {
               dumpStore(toolReservations);
            }

            // The watcher is started here only when a store exists and the watcher is not already
            // running.
            if (!watcherManager.isWatcherRunning()) {
               watcherManager.startWatcher();
            }
         }
      } catch (Exception ex) {
         // Any exception is logged instead of thrown, so construction completes even if starting
         // the watcher fails.
         LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
      }
   }


   ReservationManager(ToolReservationsFactory factory, JavaWatcherManager mgr, SharedStatePaths paths) {

      // Null arguments select the defaults; the public constructor relies on this, while other
      // callers in the package can pass their own factory, watcher manager and paths.
      if (factory == null) {
         this.storageFactory = new ToolReservationsFactory();
      }
      else {
         this.storageFactory = factory;
      }

      if (paths == null) {
         this.paths = SharedStatePaths.getDefault();
      }
      else {
         this.paths = paths;
      }

      if (mgr == null) {
         this.watcherManager = JavaWatcherManager.getDefault();
      }
      else {
         this.watcherManager = mgr;
      }

      if (!bypassMutex) {
         try {

            // Opens the store with false, whereas reloadReservationStore passes true when
            // reopening after a lock failure.
            toolReservations = storageFactory.createReservationStore(false);

         } catch (IOException ex) {
            // A store that cannot be opened is logged and left null rather than failing
            // construction, so reserveTool later falls back on the strict property.
            LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
            toolReservations = null;
         }


         if (toolReservations != null) {
            // Lists the existing reservations at FINE level, each key with the PID holding it.
            toolReservations.forEach((key, res) -> {
               LOGGER.fine(() -> {
                  return key + ": reserved by: " + res.getReserved();
               });
            });
         }

      }
      else {
         LOGGER.log(Level.INFO, () -> "ipc.tool.reservation.mutex.bypass is active");
      }

   }


   /**
    * This PID is written into every reservation this instance makes and compared with stored PIDs
    * to recognise this process's own reservations.
    */
   private int getPid() {
      return watcherManager.getPid();
   }


   @Override
   public ToolReservationResult reserveTool(String serialNumber) {

      // With bypass on, every request succeeds without touching the store or registering with the
      // watcher.
      if (bypassMutex) {
         return new ToolReservationResult(true,
                                          "ipc.tool.reservation.mutex.bypass enabled, not checking IPC mutex for " + serialNumber,
                                          getPid());
      }

      // Built once and shared by every failure path in readyReserveTool, including lock failures
      // and an exhausted retry.
      ToolReservationResult errorResult = new ToolReservationResult(false, Bundle.fail_insert_serialnumber(serialNumber), getPid());

      if (toolReservations != null) {
         //obtain the lock to check and possibly modify
         ToolReservationResult res = readyReserveTool(serialNumber, errorResult);
         if (res.succeeded()) {
            // Registers this JVM with the watcher after any successful reservation, whether the
            // tool was newly reserved, taken over or already owned.
            watcherManager.addEntryForThisJvm();
         }
         return res;
      }

      // When the store is unavailable, the reservation succeeds by default, carrying a message
      // that names the mplabcomm directory and the watcher's error.
      if (!strictMutex) {
         LOGGER.log(Level.INFO, () -> "Issues encountered with IPC data stores. "
                                      + IPC_TOOL_RESERVATION_MUTEX_STRICT + " disabled, allowing tool reservation to proceed for "
                                      + serialNumber + ". Set this property to true to return false for inaccessible data stores."
         );
         // continue anyway
         return new ToolReservationResult(true,
                                          Bundle.fail_to_single_client(paths.getMplabcommDir(), watcherManager.getErrorMessage()),
                                          getPid());

      }

      // Strict mode refuses the reservation when the store cannot be used.
      return new ToolReservationResult(false,
                                       Bundle.enforce_tool_reservation_mutex(paths.getMplabcommDir(), watcherManager.getErrorMessage()),
                                       getPid()
      );
   }


   /**
    * Runs inside the store's evaluate call for the serial number's key. With the lock held, a
    * missing entry gets a new reservation, and an entry holding this PID succeeds unchanged. Any
    * other holder is taken over only if it is not a live MPLAB client. For example, an entry with
    * PID 1234 seen from PID 5678 fails with PID 1234 if 1234 is still running, and is otherwise
    * rewritten to 5678.
    */
   ToolReservationResult readyReserveTool(String serialNumber, ToolReservationResult errorResult) {

      return toolReservations.evaluate(serialNumber, (context) -> {

         if (context.hasLock()) {
            SharedMapContext.SharedMapEntry<CharSequence, ToolReservation> entry = context.getEntry();
            int parentPid = getPid();
            if (entry != null) {
               ToolReservation potentialReservation = entry.getValue();
               int reservedPid = potentialReservation.getReserved();
               boolean ownedByThisProcess = (reservedPid == parentPid);
               LOGGER.log(Level.INFO,
                          () -> "readyReserveTool: key=" + serialNumber + " reservedPid=" + reservedPid + " parentPid=" + parentPid + " match=" + ownedByThisProcess);

               if (!ownedByThisProcess) {
                  ToolReservationResult reservation = tryToReplaceReservation(potentialReservation, serialNumber, parentPid, context, entry);
                  if (reservation.succeeded()) {
                     watcherManager.addEntryForThisJvm();
                  }
                  return reservation;
               }
               else {
                  LOGGER.log(Level.INFO,
                             () -> "readyReserveTool: key=" + serialNumber + " already owned by this process, returning success");
                  return new ToolReservationResult(true, serialNumber, parentPid);
               }
            }

            return addNewReservation(parentPid, context, serialNumber);
         }
         else {
            SharedMapContext.SharedMapContextState contextState = context.getContextState();
            // Only a FAILED_TO_LOCK state triggers recovery; any other unlocked state falls
            // through to the error result.
            if (contextState.getLockState() == SharedMapContext.SharedMapContextState.ContextLockState.FAILED_TO_LOCK) {
               // try to reload and try again at some cap

               int failCount = contextState.getFailedLockCount();
               // Recovery stops once the context reports three or more failed lock attempts, which
               // bounds the recursion below.
               if (failCount >= 3) {
                  // avoid infinite recursion
                  LOGGER.log(Level.INFO, () -> "Reserve tool data store recovery failed (tries: " + failCount + ")");
                  return errorResult;
               }
               else {
                  reloadReservationStore();
                  // The recursive call runs against the store just reopened, because
                  // reloadReservationStore reassigns toolReservations; a store that could not be
                  // reopened gives the failure result.
                  if (toolReservations == null) {
                     return errorResult;
                  }
                  // Retries against the reopened store with a fresh evaluate call and lock
                  // attempt.
                  return readyReserveTool(serialNumber, errorResult);
               }
            }
         }

         // Reached when the lock is not held and the state is not FAILED_TO_LOCK.
         return errorResult;
      }, errorResult);

   }


   @Override
   public boolean releaseTool(String serialNumber) {

      // An AtomicBoolean holds the outcome because the lambda cannot assign a local variable. It
      // stays false when the store is missing, the key is absent or recovery gives up.
      AtomicBoolean released = new AtomicBoolean(false);

      if (toolReservations != null) {

         // Removes the entry under the key's lock, whichever PID holds it.
         toolReservations.update(serialNumber, (context) -> {
            if (context.hasLock()) {
               SharedMapContext.SharedMapEntry<CharSequence, ToolReservation> entry = context.getEntry();
               if (entry != null) {
                  LOGGER.log(Level.INFO, () -> "Released: " + serialNumber);
                  context.remove(entry);
                  released.set(true);
               }
               else {
                  LOGGER.log(Level.INFO, () -> "Not reserved!" + serialNumber);
               }
            }
            else {
               SharedMapContext.SharedMapContextState contextState = context.getContextState();
               // Lock failure handling mirrors readyReserveTool: it reopens the store and retries
               // while fewer than three failed lock attempts are reported.
               if (contextState.getLockState() == SharedMapContext.SharedMapContextState.ContextLockState.FAILED_TO_LOCK) {
                  // try to reload and try again at some cap

                  int failCount = contextState.getFailedLockCount();
                  if (failCount >= 3) {
                     // avoid infinite recursion
                     LOGGER.log(Level.INFO, () -> "Release tool data store recovery failed (tries: " + failCount + ")");
                     released.set(false);
                  }
                  else {
                     reloadReservationStore();
                     // The recursive call works on the reopened store, and its result replaces the
                     // flag; if reopening left the store null, it returns false.
                     released.set(releaseTool(serialNumber));
                  }
               }
            }
         });
      }

      // The watcher entry for this JVM is removed only when the shared store holds no reservations
      // from any process, not merely none from this one.
      if (released.get() && toolReservations != null && toolReservations.isEmpty()) {
         watcherManager.removeEntryForThisJvm();
      }

      return released.get();
   }


   // package access for use when the map store fails
   void reloadReservationStore() {
      Path toolReservationsDat = paths.getToolReservationsStorage();
      LOGGER.log(Level.INFO, () -> "Attempting to recover data store at " + toolReservationsDat + " after failure");

      try {
         // Closing errors are logged and ignored so that reopening is still attempted.
         toolReservations.close();
      } catch (IllegalStateException | IOException ex) {
         LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
      }

      try {
         // Reopens with true, unlike the constructor. Callers read the store through the field, so
         // a pending recursive reserve or release uses the new store.
         toolReservations = storageFactory.createReservationStore(true);
      } catch (IOException ex) {
         LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
         // The closed store is dropped, so later calls take the unavailable-store path.
         toolReservations = null;
      }

   }


   /**
    * Writes through the context, so it must run inside an evaluate callback that holds the key's
    * lock. The value instance comes from the store and records parentPid as its holder.
    */
   private ToolReservationResult addNewReservation(int parentPid,
                                                   SharedMapContext<CharSequence, ToolReservation> context,
                                                   String serialNumber) {
      ToolReservation reservation = toolReservations.newValueInstance();
      reservation.setReserved(parentPid);
      context.insertValue(reservation);
      LOGGER.log(Level.INFO, () -> (serialNumber + " successfully reserved for " + parentPid));
      return new ToolReservationResult(true, serialNumber, parentPid);
   }


   /**
    * A stored PID of -1 is taken over without asking the watcher; any other holder is replaced
    * only if it is no longer a running MPLAB client. A refusal carries the holder's PID rather
    * than this one, so throwOnError reports who holds the tool.
    */
   private ToolReservationResult tryToReplaceReservation(ToolReservation potentialReservation,
                                                         String serialNumber,
                                                         int parentPid,
                                                         SharedMapContext<CharSequence, ToolReservation> ctx,
                                                         SharedMapContext.SharedMapEntry<CharSequence, ToolReservation> entry) {
      int pid = potentialReservation.getReserved();
      if (pid == -1 || !isToolReservationValid(pid, serialNumber, potentialReservation)) {
         LOGGER.log(Level.INFO, () -> ("Reserved: " + serialNumber));
         potentialReservation.setReserved(parentPid);
         ctx.replaceValue(entry, potentialReservation);
         return new ToolReservationResult(true, serialNumber, parentPid);
      }
      else {
         LOGGER.log(Level.INFO, () -> (serialNumber + " in use by another MPLAB client (PID " + pid + ")"));
         return new ToolReservationResult(false,
                                          Bundle.serialnumber_in_use(serialNumber),
                                          pid);
      }
   }


   /**
    * A reservation counts as valid when the watcher reports its PID as a running MPLAB client; a
    * true result blocks the takeover and is logged.
    */
   boolean isToolReservationValid(int pid, String serialNumber, ToolReservation potentialReservation) {
      boolean result = watcherManager.isMplabClientRunning(pid);
      if (result) {
         LOGGER.log(Level.INFO, () -> ("Could not reserve: " + serialNumber + " reserved by: " + Integer.toString(potentialReservation.getReserved())));
      }
      return result;
   }


   @Override
   public void close() throws IOException {

      // Skips a missing or already closed store, so a repeated close does nothing further.
      if (toolReservations != null && !toolReservations.isClosed()) {

         // delete the store file when no reservations remain
         boolean deleteToolReservations = toolReservations.isEmpty();

         // Emptiness is read while the store is still open, and the file is deleted only after
         // closing.
         toolReservations.close();

         if (deleteToolReservations) {
            Path toolReservationsDat = paths.getToolReservationsStorage();
            LOGGER.log(Level.INFO, () -> "Tool reservation store empty. Deleting " + toolReservationsDat.toString());
            // deleteIfExists accepts a file that is already gone; any other I/O error propagates
            // out of close.
            Files.deleteIfExists(toolReservationsDat);
         }
      }
   }


   /**
    * Called from the public constructor when the watcher manager's dump property is set; logs
    * every key and its holding PID at INFO.
    */
   private void dumpStore(SharedMap<CharSequence, ToolReservation> toolReservations) {
      LOGGER.log(Level.INFO, () -> "Dump toolReservations:");
      toolReservations.forEach((serial, res) -> {
         LOGGER.log(Level.INFO, () -> serial + ": MPLAB Client: " + res.getReserved());
      });
   }


}
