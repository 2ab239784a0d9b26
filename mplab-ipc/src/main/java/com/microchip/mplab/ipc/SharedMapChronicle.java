/*
 * Wraps a Chronicle Map persisted to a file as a SharedMap whose reads and updates run inside a
 * per-key query context under an update lock. evaluate, update, close, forEach, isEmpty and size
 * all go through tryContextActionWithRecovery. That method retries when an
 * InterProcessDeadLockException escapes, and on later attempts it closes the map and asks the
 * SharedMapFactory to reopen it with recovery, replacing the instance field. One
 * SharedMapContextChronicle is shared by every call. The lock state in it, and the consecutive
 * failure count kept in contextLockFailCount, are updated by lockContext, unlockContext and the
 * retry loop. SharedMapBuilder checks the sizing hints and creates the first store.
 */
package com.microchip.mplab.ipc;

import com.microchip.mplab.ipc.spi.LockFailedException;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.spi.SharedMapContext;

import java.io.File;
import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.openhft.chronicle.hash.locks.InterProcessDeadLockException;
import net.openhft.chronicle.map.ChronicleMap;
import net.openhft.chronicle.map.ChronicleMapBuilder;
import net.openhft.chronicle.map.ExternalMapQueryContext;
import net.openhft.chronicle.map.MapAbsentEntry;
import net.openhft.chronicle.map.MapEntry;
import net.openhft.chronicle.values.Values;

/**
 * Chronicle-map backed SharedMap implementation
 *
 * {@inheritDoc }
 *
 * Instances of this class are not thread-safe nor re-entrant due to the
 * {@link SharedMapContext} being shared across calls. Instances perform retry
 * operations when locks time out waiting for acquisition. In that case, the
 * class attempts to recover the {@link SharedMap} for the caller. If recovery
 * fails, an exception is thrown; otherwise the caller's operation is retried.
 *
 */
public class SharedMapChronicle<K, V> implements SharedMap<K, V> {

    private static final Logger LOGGER = Logger.getLogger(SharedMapChronicle.class.getName());

    /**
     * Not final: recreateInstanceAfterFailedLock swaps in a reopened map, so every action must
     * read this field at the moment it runs.
     */
    private ChronicleMap<K, V> instance;
    /**
     * Number of consecutive lock failures; it is stamped into each published context state and
     * reset to zero whenever ACQUIRED_LOCK is recorded.
     */
    private int contextLockFailCount = 0;
    private final int retryFailedLockCount;
    private final int lockTimeoutSeconds;
    private final Class<K> keyType;
    private final Class<V> valueType;
    /**
     * Reused for every call and pointed at the current query context, so it is valid only inside
     * the evaluator or updater callback.
     */
    private final SharedMapContextChronicle<K, V> mutableContext = new SharedMapContextChronicle<>();
    private static final String CHRONICLE_MAP_LOCK_TIMEOUT_PROP = "net.openhft.chronicle.map.lockTimeoutSeconds";
    private static final String SHARED_MAP_LOCK_FAIL_RETRY_COUNT_PROP = SharedMapChronicle.class.getName() + ".retry.count";
    private final SharedMapFactory<K, V> factory;

    public SharedMapChronicle(SharedMapFactory<K, V> factory, ChronicleMap<K, V> instance, Class<K> keyType, Class<V> valueType) {
        this.instance = instance;
        this.factory = factory;
        this.keyType = keyType;
        this.valueType = valueType;
        // Writes the JVM-wide system property only when it is absent, so a value supplied at
        // startup wins and the value logged as lockTimeoutSeconds matches the property.
        if (System.getProperty(CHRONICLE_MAP_LOCK_TIMEOUT_PROP) == null) {
            System.setProperty(CHRONICLE_MAP_LOCK_TIMEOUT_PROP, "2");
        }
        lockTimeoutSeconds = Integer.getInteger(CHRONICLE_MAP_LOCK_TIMEOUT_PROP, 2);
        // Default of 4 attempts, overridable through the system property named after this class
        // plus ".retry.count".
        retryFailedLockCount = Integer.getInteger(SHARED_MAP_LOCK_FAIL_RETRY_COUNT_PROP, 4);
        // The filter's return value is discarded, and each new instance installs a fresh filter on
        // the same logger.
        reduceLogSeverity(ChronicleMapBuilder.class.getName());
    }

    @Override
    public <E> E evaluate(K key, Function<SharedMapContext<K, V>, E> evaluator, E defaultValue) {
        // The catch below swallows anything the evaluator throws, lock timeouts included, and
        // returns defaultValue. Only failures from queryContext, lockContext or the unlock reach
        // the retry loop.
        return tryContextActionWithRecovery(() -> {
            try (ExternalMapQueryContext<K, V, ?> ctx = instance.queryContext(key)) {
                lockContext(ctx);
                try {
                    updateContext(ctx);
                    return evaluator.apply(mutableContext);
                } catch (Exception ex) {
                    LOGGER.info(() -> ex.getMessage());
                } finally {
                    unlockContext(ctx);
                }
            }
            return defaultValue;
        }, "evaluate");
    }

    private void updateContext(ExternalMapQueryContext<K, V, ?> context) {
        mutableContext.setContext(context);
    }

    /**
     * FAILED_TO_LOCK increments the counter, ACQUIRED_LOCK resets it and UNLOCKED leaves it
     * unchanged. Two timeouts followed by a lock therefore publish counts 1, 2, then 0.
     */
    private void updateContextState(SharedMapContextStateChronicle ctxState) {
        switch (ctxState.getLockState()) {
            case FAILED_TO_LOCK:
                contextLockFailCount++;
                break;
            case ACQUIRED_LOCK:
                contextLockFailCount = 0;
                break;
        }
        ctxState.setFailedLockCount(contextLockFailCount);
        mutableContext.setContextState(ctxState);
    }

    @Override
    public boolean isClosed() {
        return instance.isClosed();
    }

    @Override
    public V newValueInstance() {
        return Values.newHeapInstance(valueType);
    }

    @Override
    public void update(K key, Consumer<SharedMapContext<K, V>> updater) {
        // Same locking and error handling as evaluate, but the updater's result is discarded and
        // exceptions from it are only logged at INFO.
        tryContextActionWithRecovery(() -> {
            try (ExternalMapQueryContext<K, V, ?> ctx = instance.queryContext(key)) {
                lockContext(ctx);
                try {
                    updateContext(ctx);
                    updater.accept(mutableContext);
                } catch (Exception ex) {
                    LOGGER.info(() -> ex.getMessage());
                } finally {
                    unlockContext(ctx);
                }
            }
            return null;
        }, "update");
    }

    public void unlockContext(ExternalMapQueryContext<K, V, ?> ctx) {
        LOGGER.fine(() -> "Unlocking context: " + ctx);
        ctx.readLock().unlock();
        // Publishing UNLOCKED keeps the failure count, so hasLock turns false while
        // getFailedLockCount still reports earlier failures.
        updateContextState(SharedMapContextStateChronicle.with(SharedMapContext.SharedMapContextState.ContextLockState.UNLOCKED));
        LOGGER.fine(() -> "Context unlocked: " + ctx);
    }

    public void lockContext(ExternalMapQueryContext<K, V, ?> ctx) {
        LOGGER.fine(() -> "Locking context: " + ctx);
        ctx.updateLock().lock();
        updateContextState(SharedMapContextStateChronicle.with(SharedMapContext.SharedMapContextState.ContextLockState.ACQUIRED_LOCK));
        LOGGER.fine(() -> "Context locked: " + ctx);
    }

    /**
     * Closes the current map and spins until isClosed reports true. A lock timeout during the
     * close is logged and ignored so that reopening still happens. The factory is then asked to
     * reopen the file with recovery enabled. If that fails, LockFailedException propagates out of
     * the retry loop at once.
     */
    void recreateInstanceAfterFailedLock() {
        try {
            LOGGER.info(() -> "Attempting to recover from failed lock for " + instance.file());
            instance.close();
            while (!instance.isClosed()) {
            }
        } catch (InterProcessDeadLockException ex) {
            LOGGER.log(Level.INFO, ex, () -> "Timeout on recover from failed lock for " + instance.file());
        }
        ChronicleMap<K, V> recreated = factory.createSharedMap(true);
        if (recreated == null) {
            File f = instance.file();
            throw new LockFailedException("Could not acquire USB mutex in: " + f + ". Please delete " + f + " and try again.");
        }
        instance = recreated;
    }

    @Override
    public void close() throws IOException {
        // Closing also runs under retry, so a timed-out close can trigger recreation of a new map
        // instance.
        tryContextActionWithRecovery(() -> {
            instance.close();
            return null;
        }, "close");
    }

    @Override
    public void forEach(BiConsumer<? super K, ? super V> action) {
        tryContextActionWithRecovery(() -> {
            instance.forEach(action);
            return null;
        }, "forEach");
    }

    <T> T tryContextActionWithRecovery(Supplier<T> action, String actionName) {
        // With the default count of 4, attempts 1 and 2 simply retry after a timeout, while
        // failures on attempts 3 and 4 (retry 2 and 3) first recreate the map. After the fourth
        // failure the loop exits.
        int retry = 0;
        while (retry < retryFailedLockCount) {
            try {
                T result = action.get();
                // lockContext already resets the counter when evaluate or update succeed, so this
                // branch mainly logs recovery for close, forEach, isEmpty and size after earlier
                // failures.
                if (contextLockFailCount > 0) {
                    LOGGER.severe(() -> "Recovered from USB mutex failure for " + instance.file() + "\n");
                    updateContextState(SharedMapContextStateChronicle.with(SharedMapContext.SharedMapContextState.ContextLockState.ACQUIRED_LOCK));
                }
                return result;
            } catch (InterProcessDeadLockException ex) {
                LOGGER.log(Level.SEVERE, "USB mutex operation timed out after {0}s. Retrying {1} of {2}...\n", new Object[]{lockTimeoutSeconds, retry + 1, retryFailedLockCount});
                LOGGER.log(Level.INFO, ex, () -> "Chronicle-Map lock timeout: " + lockTimeoutSeconds + "s. Retrying " + actionName + " in " + instance.file() + "...\n");
                updateContextState(SharedMapContextStateChronicle.with(SharedMapContext.SharedMapContextState.ContextLockState.FAILED_TO_LOCK, ex));
                if (retry >= retryFailedLockCount - 2) {
                    recreateInstanceAfterFailedLock();
                }
                retry++;
            }
        }
        // Exhausted retries throw when the map has a backing file; otherwise null is returned,
        // which isEmpty and size translate.
        if (instance.file() != null) {
            File f = instance.file();
            throw new LockFailedException("Could not acquire USB mutex in: " + f + ". Please delete " + f + " and try again.");
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        Boolean result = tryContextActionWithRecovery(() -> {
            return instance.isEmpty();
        }, "isEmpty");
        // Null comes from exhausting the retries on a map with no backing file, and is reported as
        // not empty.
        return Boolean.TRUE.equals(result);
    }

    @Override
    public int size() {
        Integer size = tryContextActionWithRecovery(() -> {
            return instance.size();
        }, "size");
        // -1 signals that the retries ran out on a map without a backing file.
        if (size == null) {
            return -1;
        }
        return size;
    }

    /**
     * Adapter handed to callbacks; every operation acts on the query context set by updateContext
     * for the current key.
     */
    static class SharedMapContextChronicle<K, V> implements SharedMapContext<K, V> {

        private ExternalMapQueryContext<K, V, ?> context;
        private SharedMapContextState contextState;

        public SharedMapContextChronicle() {
        }

        void setContext(ExternalMapQueryContext<K, V, ?> ctx) {
            context = ctx;
        }

        void setContextState(SharedMapContextState ctxState) {
            this.contextState = ctxState;
        }

        @Override
        public SharedMapEntry<K, V> getEntry() {
            // A null entry means the queried key is absent; callers then use insertValue instead.
            MapEntry<K, V> entry = context.entry();
            if (entry != null) {
                return new SharedMapEntryChronicle<>(entry);
            }
            return null;
        }

        @Override
        public SharedMapResult replaceValue(SharedMapEntry<K, V> entry, V value) {
            try {
                // Only entries produced by getEntry of this class are accepted; any other
                // SharedMapEntry yields FAILURE.
                if (entry instanceof SharedMapEntryChronicle) {
                    SharedMapEntryChronicle<K, V> smEntry = (SharedMapEntryChronicle<K, V>) entry;
                    context.replaceValue(smEntry.entry(), context.wrapValueAsData(value));
                    return SharedMapResult.SUCCESS;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex, () -> "replaceValue failed: " + ex.getMessage());
            }
            return SharedMapResult.FAILURE;
        }

        @Override
        public SharedMapResult insertValue(V value) {
            // absentEntry is null when the key is already present, which is reported as
            // INSERT_FAILURE rather than overwriting.
            MapAbsentEntry<K, V> absentEntry = context.absentEntry();
            if (absentEntry != null) {
                context.insert(absentEntry, context.wrapValueAsData(value));
                return SharedMapResult.SUCCESS;
            }
            return SharedMapResult.INSERT_FAILURE;
        }

        @Override
        public SharedMapResult remove(SharedMapEntry<K, V> entry) {
            // Unlike replaceValue, exceptions from the removal are not caught here; they reach the
            // catch in evaluate or update.
            if (entry instanceof SharedMapEntryChronicle) {
                SharedMapEntryChronicle<K, V> memEntry = (SharedMapEntryChronicle<K, V>) entry;
                context.remove(memEntry.entry());
                return SharedMapResult.SUCCESS;
            }
            return SharedMapResult.FAILURE;
        }

        @Override
        public SharedMapContextState getContextState() {
            return contextState;
        }

        @Override
        public boolean hasLock() {
            return contextState.getLockState() == SharedMapContextState.ContextLockState.ACQUIRED_LOCK;
        }

    }

    /**
     * Immutable apart from failedLockCount, which updateContextState sets once before publishing
     * the state.
     */
    static class SharedMapContextStateChronicle implements SharedMapContext.SharedMapContextState {

        private final Exception exception;
        private final SharedMapContext.SharedMapContextState.ContextLockState state;
        private int failedLockCount;

        private SharedMapContextStateChronicle(ContextLockState state, Exception ex) {
            this.exception = ex;
            this.state = state;
        }

        static SharedMapContextStateChronicle with(ContextLockState state) {
            return new SharedMapContextStateChronicle(state, null);
        }

        static SharedMapContextStateChronicle with(ContextLockState state, Exception ex) {
            return new SharedMapContextStateChronicle(state, ex);
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public ContextLockState getLockState() {
            return state;
        }

        @Override
        public int getFailedLockCount() {
            return failedLockCount;
        }

        void setFailedLockCount(int count) {
            failedLockCount = count;
        }
    }

    /**
     * Wraps a live MapEntry, so getKey and getValue read through the query context and belong
     * inside the callback that produced the entry.
     */
    static class SharedMapEntryChronicle<K, V> implements SharedMapContext.SharedMapEntry<K, V> {

        private final MapEntry<K, V> entry;

        public SharedMapEntryChronicle(MapEntry<K, V> entry) {
            this.entry = entry;
        }

        MapEntry<K, V> entry() {
            return entry;
        }

        @Override
        public V getValue() {
            return entry.value().get();
        }

        @Override
        public K getKey() {
            return entry.key().get();
        }

    }

    /**
     * Installs SevereToInfoFilter on the named logger and returns the filter it replaced.
     */
    static Filter reduceLogSeverity(String logName) {
        Logger chronicleLogger = Logger.getLogger(logName);
        Filter originalFilter = chronicleLogger.getFilter();
        chronicleLogger.setFilter(new SevereToInfoFilter());
        return originalFilter;
    }

    /**
     * Builder class to create a "safe" SharedMap. A safe SharedMap detects
     * abandoned locks and cleans them.
     *
     */
    public static class SharedMapBuilder<K, V> {

        /**
         * keyValue must be called before build, which uses keyType on every path.
         */
        private Class<K> keyType;
        private Class<V> valueType;
        private final String name;
        private int entries;
        private K averageKey;
        private final File persistenceFile;
        private V averageValue;
        private boolean recoverCorruptedFile;

        private SharedMapBuilder(String name, File persistenceFile) {
            this.name = name;
            this.persistenceFile = persistenceFile;
            this.recoverCorruptedFile = false;
        }

        public static <K, V> SharedMapBuilder<K, V> of(String name, File persistenceFile) {
            return new SharedMapBuilder<>(name, persistenceFile);
        }

        public SharedMapBuilder<K, V> keyValue(Class<K> keyType, Class<V> valueType) {
            this.keyType = keyType;
            this.valueType = valueType;
            return this;
        }

        public SharedMapBuilder<K, V> entries(int entries) {
            this.entries = entries;
            return this;
        }

        public SharedMapBuilder<K, V> averageKey(K averageKey) {
            this.averageKey = averageKey;
            return this;
        }

        public SharedMapBuilder<K, V> averageValue(V averageValue) {
            this.averageValue = averageValue;
            return this;
        }

        public SharedMapBuilder<K, V> recoverCorruptedFile(boolean recover) {
            this.recoverCorruptedFile = recover;
            return this;
        }

        /**
         * Numeric keys ignore averageKey with an INFO message, CharSequence keys require it, and
         * averageValue is passed only when set. Returns null when the factory fails twice to
         * create the store.
         */
        public SharedMap<K, V> build() throws IOException {
            ChronicleMapBuilder<K, V> chronicleBuilder = ChronicleMapBuilder.of(keyType, valueType)
                    .name(name)
                    .entries(entries);
            if (averageKey != null) {
                if (!Number.class.isAssignableFrom(keyType)) {
                    chronicleBuilder.averageKey(averageKey);
                } else {
                    LOGGER.info(() -> "Ignoring averageKey for " + keyType + " consider removing averageKey definition.");
                }
            } else {
                if (CharSequence.class.isAssignableFrom(keyType)) {
                    throw new IllegalArgumentException("Must provide an average key for CharSequence-based types");
                }
            }
            if (averageValue != null) {
                chronicleBuilder.averageValue(averageValue);
            }
            // The factory is kept by the returned map so it can reopen the same file after lock
            // failures.
            SharedMapFactory<K, V> factory = new SharedMapFactory<>(chronicleBuilder, persistenceFile);
            ChronicleMap<K, V> instance = factory.createSharedMap(recoverCorruptedFile);
            if (instance == null) {
                return null;
            }
            return new SharedMapChronicle<>(factory, instance, keyType, valueType);
        }
    }

    /**
     * Rewrites SEVERE records to INFO in place and never drops a record, so handlers still see
     * each message at the lower level.
     */
    public static class SevereToInfoFilter implements Filter {

        @Override
        public boolean isLoggable(LogRecord record) {
            if (record.getLevel() == Level.SEVERE) {
                record.setLevel(Level.INFO);
            }
            return true;
        }
    }

}
