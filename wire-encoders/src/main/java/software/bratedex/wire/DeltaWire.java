/*
 * Binary wire output that replaces repeated field names and repeated keyed objects with small
 * numeric ids, using two fixed-size rolling dictionaries. Field names go through nameCache: the
 * first sighting writes FIELD_ANCHOR with the new id and the name bytes, and later sightings write
 * FIELD_NUMBER with the id. Objects that are both KeyedMarshallable and Marshallable go through
 * outCache, keyed by class alias plus key: the first sighting writes ANCHOR, the id, the class
 * name and the full body. Later sightings write UPDATED_ALIAS and a length-prefixed body encoded
 * against the cached copy, where numbers can shrink to low-byte updates. Ids depend on the order
 * of writes, and resetState clears both caches.
 */
package software.bratedex.wire;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.bytes.StreamingDataOutput;
import net.openhft.chronicle.core.Maths;
import net.openhft.chronicle.core.pool.ClassAliasPool;
import net.openhft.chronicle.wire.BinaryWire;
import net.openhft.chronicle.wire.KeyedMarshallable;
import net.openhft.chronicle.wire.Marshallable;
import net.openhft.chronicle.wire.ValueOut;
import net.openhft.chronicle.wire.WireKey;
import net.openhft.chronicle.wire.WireOut;
import net.openhft.chronicle.wire.Wires;
import net.openhft.chronicle.wire.WriteMarshallable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static net.openhft.chronicle.wire.BinaryWireCode.*;

/**
 * DeltaWire supports a dictionary based encoding which assumes two levels of references for classes and field names.
 */
public class DeltaWire extends BinaryWire {

    /**
     * Holds, per slot, the deep copy taken when that class-and-key was cached; later hits return
     * the slot id without replacing that copy.
     */
    final CodeCache<Marshallable> outCache;
    /**
     * Field names, stored as String copies and looked up by their UTF-8 encoding.
     */
    final CodeCache<CharSequence> nameCache;

    public DeltaWire(Bytes bytes) {
        // Defaults give 16 * 1024 = 16384 object slots and 128 field-name slots.
        this(bytes, 16 * 1024, 128);
    }

    /**
     * @param bytes        to write to
     * @param refCacheSize number of objects to keep for delta encoding
     * @param fieldNameSize number of field names to keep.
     */
    public DeltaWire(Bytes bytes, int refCacheSize, int fieldNameSize) {
        super(bytes, false, true, false, Integer.MAX_VALUE, "binary", true);
        this.outCache = new CodeCache<>(refCacheSize, Marshallable::deepCopy, DeltaWire::writeClassNameAndKey);
        this.nameCache = new CodeCache<>(fieldNameSize, CharSequence::toString, StreamingDataOutput::writeUtf8);
    }

    static void writeClassNameAndKey(Bytes b, Marshallable o) {
        // Alias first and then key, so two objects of one class with different keys get separate
        // slots, and objects with the same class and key share one.
        b.writeUtf8(ClassAliasPool.CLASS_ALIASES.nameFor(o.getClass()));
        if (o instanceof KeyedMarshallable)
            ((KeyedMarshallable) o).writeKey(b);
    }

    @NotNull
    protected FixedBinaryValueOut getFixedBinaryValueOut(boolean fixed) {
        return new DeltaValueOut();
    }

    @Override
    @NotNull
    public ValueOut write(@NotNull WireKey key) {
        // WireKey names go through the CharSequence path, so a WireKey and a plain string with the
        // same name share one id.
        return write(key.name());
    }

    @Override
    @NotNull
    public ValueOut write(@NotNull CharSequence key) {
        // A negative result marks a newly assigned slot stored as its complement; e.g. the first
        // name gets slot 0 and returns ~0 = -1, and ~(-1) = 0 is what is written.
        int id = nameCache.acquireIdFor(key);
        if (id < 0) {
            // new code
            writeCode(FIELD_ANCHOR);
            bytes.writeStopBit(~id);
            // Writes the stored copy of the writeUtf8 output made during lookup, so the name
            // appears on the wire only when an id is assigned.
            bytes.write(nameCache.keys[~id]);
        } else {
            writeCode(FIELD_NUMBER);
            bytes.writeStopBit(id);
        }
        return getValueOut();
    }

    protected void checkNoDataAfterEnd(long pos) {
        // ignore
    }

    /**
     * Ids are slot indices in a ring of cacheSize slots; once it wraps, the oldest entry is
     * evicted and its id goes to the next new key.
     */
    static class CodeCache<T> {
        private final int cacheSize;
        private final BytesStore[] keys;
        private final Object[] objects;
        private final Map<BytesStore, Integer> keyToIndexMap;
        private final UnaryOperator<T> getDeepCopy;
        private final BiConsumer<Bytes, T> writeToBytes;

        private int nextId = 0;

        public CodeCache(int cacheSize, UnaryOperator<T> getDeepCopy, BiConsumer<Bytes, T> writeToBytes) {
            this.cacheSize = cacheSize;
            this.getDeepCopy = getDeepCopy;
            this.writeToBytes = writeToBytes;
            keys = new BytesStore[this.cacheSize];
            objects = new Object[this.cacheSize];
            // A starting capacity of about 1.43 × cacheSize (128 gives 182) keeps cacheSize
            // entries under HashMap's default 0.75 load factor.
            keyToIndexMap = new HashMap<>(this.cacheSize * 10 / 7);
        }

        void clear() {
            Arrays.fill(keys, null);
            Arrays.fill(objects, null);
            keyToIndexMap.clear();
            nextId = 0;
        }

        int acquireIdFor(T t) {
            // Keys are compared by their serialized bytes, not object equality, so any two values
            // with the same encoding get the same id.
            Bytes bytes = Wires.acquireBytes();
            writeToBytes.accept(bytes, t);

            Integer id = keyToIndexMap.get(bytes);
            if (id == null) {
                id = nextId;
                // The old key leaves the map before its slot is reused; on the first pass round
                // the ring the slot is null and the remove does nothing.
                BytesStore oldBS = keys[nextId];
                keyToIndexMap.remove(oldBS);
                // The stored key is a copy, so the map keeps its own bytes and does not rely on
                // the acquired buffer.
                BytesStore bs = bytes.copy();
                keys[nextId] = bs;
                keyToIndexMap.put(bs, id);
                objects[nextId] = getDeepCopy.apply(t);
                // Wraps the ring; with cacheSize 128, the slot after 127 is 0.
                if (++nextId >= cacheSize)
                    nextId = 0;
                return ~id;
            }
            return id;
        }

        T getObject(int index) {
            return (T) objects[index];
        }
    }

    /**
     * The previous-aware numeric writers compare a value with its earlier value and write only the
     * low bits when the rest match.
     */
    class DeltaValueOut extends BinaryValueOut {
        @Override
        public WireOut int32(int i32, int previous) {
            // The XOR marks the changed bits; e.g. previous 0x1234 and i32 0x1256 give diff
            // 0x0062, which fits in a byte, and since previous has bits above its low byte set,
            // the output is SET_LOW_INT8 followed by 0x56.
            int diff = i32 ^ previous;
            if (((previous & ~0xFF) != 0) && ((diff & 0xFF) == diff))
                return dint8((byte) i32);
            if (((previous & 0xFFFF) != 0) && ((diff & 0xFFFF) == diff))
                return dint16((short) i32);
            else
                return super.int32(i32, previous);
        }

        private WireOut dint8(byte diff) {
            writeCode(SET_LOW_INT8);
            bytes.writeByte(diff);
            return DeltaWire.this;
        }

        private WireOut dint16(short diff) {
            writeCode(SET_LOW_INT16);
            bytes.writeShort(diff);
            return DeltaWire.this;
        }


        @NotNull
        @Override
        public WireOut int64(long i64, long previous) {
            long diff = i64 ^ previous;
            // E.g. previous 0x10000 and i64 0x1ABCD give diff 0xABCD, too wide for a byte but
            // within 16 bits, so the output is SET_LOW_INT16 followed by 0xABCD.
            if (((previous & ~0xFFL) != 0) && ((diff & 0xFFL) == diff))
                return dint8((byte) i64);
            if (((previous & ~0xFFFFL) != 0) && ((diff & 0xFFFFL) == diff))
                return dint16((short) i64);
            else
                return super.int64(i64, previous);
        }

        @NotNull
        public WireOut float32(float f, float previous) {
            // Only values exact to two decimals qualify; e.g. f 1.25 and previous 1.5 scale to 125
            // and 150, which differ only in the low byte, so FLOAT_SET_LOW_2 and the byte 125 are
            // written.
            int scaled2 = Math.round(f * 100);
            if (scaled2 / 100.0 == f) {
                int scaledPrevious2 = Math.round(previous * 100);
                if (((scaledPrevious2 ^ scaled2) & ~0xFF) == 0) {
                    writeCode(FLOAT_SET_LOW_2).writeByte((byte) scaled2);
                    return DeltaWire.this;
                }
            }
            return super.float32(f);
        }

        @NotNull
        public WireOut float64(double d, double previous) {
            // Tries whole numbers first, then two decimals, then four; e.g. 12.0 after 7.0 writes
            // FLOAT_SET_LOW_0 and 12, and 2.5 after 2.0 scales to 250 and 200 and writes
            // FLOAT_SET_LOW_2.
            long scaled4 = Math.round(d * 10000);
            if (scaled4 / 10000.0 == d) {
                long whole = scaled4 / 10000;
                if (whole == d) {
                    long wholePrevious = Math.round(previous);
                    if (((wholePrevious ^ whole) & ~0xFF) == 0) {
                        writeCode(FLOAT_SET_LOW_0).writeByte((byte) whole);
                        return DeltaWire.this;
                    }
                }
                long scaled2 = Math.round(d * 100);
                if (scaled2 / 100.0 == d) {
                    long scaledPrevious2 = Math.round(previous * 100);
                    if (((scaledPrevious2 ^ scaled2) & ~0xFF) == 0) {
                        writeCode(FLOAT_SET_LOW_2).writeByte((byte) scaled2);
                        return DeltaWire.this;
                    }
                }
                // Four-decimal fallback, reached only when d is exact at that scale and neither
                // coarser form applied.
                long scaledPrevious4 = Math.round(previous * 10000);
                if (((scaledPrevious4 ^ scaled4) & ~0xFF) == 0) {
                    writeCode(FLOAT_SET_LOW_4).writeByte((byte) scaled4);
                    return DeltaWire.this;
                }
            }
            return super.float64(d);
        }

        @Override
        @NotNull
        public WireOut typedMarshallable(@Nullable WriteMarshallable object) {
            // Only objects that are both keyed and Marshallable use the cache; all others take the
            // ordinary typed encoding.
            if (object instanceof KeyedMarshallable && object instanceof Marshallable) {
                Marshallable m = (Marshallable) object;
                int id = outCache.acquireIdFor(m);
                if (id < 0) {
                    // new type
                    writeCode(ANCHOR);
                    bytes.writeStopBit(~id);
                    // write the class name
                    bytes.writeUtf8(ClassAliasPool.CLASS_ALIASES.nameFor(object.getClass()));
                    return super.marshallable(object);
                }

                Marshallable previous = outCache.getObject(id);
                writeCode(UPDATED_ALIAS);
                bytes.writeStopBit(id);
                // Reserves a 4-byte length that is filled in once the body has been written.
                writeCode(BYTES_LENGTH32);
                long position = bytes.writePosition();
                bytes.writeUnsignedInt(0L);
                // Writes m's fields with the cached previous copy as the reference.
                Wires.writeMarshallable(m, DeltaWire.this, previous, true);
                // Length of the body alone, leaving out the 4-byte placeholder.
                long len = Maths.toUInt32(bytes.writePosition() - position - 4);
                if (len >= 0x100L) {
                    bytes.writeUnsignedInt(position, len);
                } else {
                    // Shrinks the header for short bodies: the code byte just before the
                    // placeholder becomes BYTES_LENGTH8, its first byte takes the length, and the
                    // other 3 bytes are removed; a 40-byte body saves 3 bytes.
                    bytes.writeUnsignedByte(position - 1, BYTES_LENGTH8);
                    bytes.writeUnsignedByte(position, (int) len);
                    bytes.unwrite(position + 1, 3);
                }
                return DeltaWire.this;
            }
            return super.typedMarshallable(object);
        }

        @Override
        public void resetState() {
            // Clearing both caches restarts ids at 0, so after a reset every name and keyed object
            // is anchored again in full.
            super.resetState();

            outCache.clear();
            nameCache.clear();
        }
    }
}
