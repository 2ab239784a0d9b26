/*
 * Binary wire output that leaves out any field whose value is null, false or zero, erasing the
 * field's header together with its value. Each entry point that starts a field or value records
 * the current write position in start and then lets BinaryWire write as usual. Values then go
 * through DefaultZeroOut, which compares each value to its default; on a match it clears the bytes
 * back to start and resets the write position, and otherwise it delegates to BinaryValueOut. The
 * value call must follow the call that set start on the same wire, because only the last recorded
 * position is kept.
 */
package software.bratedex.wire;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.wire.BinaryWire;
import net.openhft.chronicle.wire.ValueOut;
import net.openhft.chronicle.wire.WireKey;
import net.openhft.chronicle.wire.WireOut;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wire which doesn't write a field if its value is null, false or zero.
 */
public class DefaultZeroWire extends BinaryWire {
    /**
     * Offset at which the current field's encoding began; rewind erases everything from here to
     * the write position, so it has to be set before the header is written.
     */
    long start = 0;

    public DefaultZeroWire(Bytes bytes) {
        super(bytes);
    }

    @NotNull
    protected FixedBinaryValueOut getFixedBinaryValueOut(boolean fixed) {
        // The fixed flag is not consulted: both fixed and variable value paths get a
        // DefaultZeroOut, so every value written through this wire goes through the default
        // checks.
        return new DefaultZeroOut();
    }

    @Override
    @NotNull
    public ValueOut write() {
        // Captured before super.write() emits anything, so a later rewind removes the field header
        // as well as the value.
        start = bytes.writePosition();
        return super.write();
    }

    @Override
    @NotNull
    public ValueOut write(@NotNull CharSequence key) {
        start = bytes.writePosition();
        return super.write(key);
    }

    @Override
    @NotNull
    public ValueOut writeEventName(@NotNull CharSequence name) {
        start = bytes.writePosition();
        return super.writeEventName(name);
    }

    @Override
    @NotNull
    public ValueOut write(@NotNull WireKey key) {
        start = bytes.writePosition();
        return super.write(key);
    }

    @Override
    @NotNull
    public ValueOut getValueOut() {
        // Also records start for values written without a key, so those can be dropped by the same
        // rewind.
        start = bytes.writePosition();
        return super.getValueOut();
    }


    protected void checkNoDataAfterEnd(long pos) {
        // ignore as we don't write anything in an empty document.
    }

    /**
     * Every override returns the outer wire whether or not it wrote, so chained calls carry on
     * with the next field after a dropped one.
     */
    class DefaultZeroOut extends BinaryValueOut {
        @Override
        @NotNull
        public WireOut text(@Nullable String s) {
            // A null String drops the whole field rather than writing a null marker.
            if (s == null) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.text(s);
        }

        // removes whatever was written for the current field
        private void rewind() {
            // Clears the discarded header bytes before moving back, so nothing stale stays past
            // the new write position; e.g. start 10 and position 17 zeroes bytes 10 to 16 and sets
            // the position to 10.
            bytes.zeroOut(start, bytes.writePosition());
            bytes.writePosition(start);
        }

        @Override
        public <V> WireOut object(Class<V> expectedType, V v) {
            // A null object is dropped whatever expectedType is.
            if (v == null) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.object(expectedType, v);
        }

        @Override
        @NotNull
        public WireOut text(@Nullable CharSequence s) {
            if (s == null) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.text(s);
        }

        @Override
        @NotNull
        public WireOut text(@Nullable BytesStore s) {
            if (s == null) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.text(s);
        }

        @Override
        @NotNull
        public WireOut bool(@Nullable Boolean flag) {
            // This is an identity check against Boolean.FALSE, so true and a null flag both fall
            // through and are written by super.bool.
            if (Boolean.FALSE == flag) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.bool(flag);
        }

        @NotNull
        public WireOut int32(int i32) {
            if (i32 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.int64(i32);
        }

        @Override
        @NotNull
        public WireOut int64(long i64) {
            // Only an exact 0 is skipped; any other long, including negative values, is written in
            // full.
            if (i64 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.int64(i64);
        }

        @Override
        @NotNull
        public WireOut int8(byte i8) {
            if (i8 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.int8(i8);
        }

        @NotNull
        @Override
        public WireOut int8(long x) {
            if (x == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.int8(x);
        }

        @NotNull
        @Override
        public WireOut uint8(int x) {
            if (x == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.uint8(x);
        }

        @NotNull
        @Override
        public WireOut int16(long x) {
            if (x == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.int16(x);
        }

        @NotNull
        @Override
        public WireOut uint16(long x) {
            if (x == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.uint16(x);
        }


        @NotNull
        @Override
        public WireOut int32(long x) {
            if (x == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.int32(x);
        }

        @NotNull
        @Override
        public WireOut uint32(long x) {
            if (x == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.uint32(x);
        }

        @NotNull
        @Override
        public WireOut float32(float f) {
            // Both 0.0f and -0.0f compare equal to 0 and are dropped; NaN never compares equal, so
            // it is still written.
            if (f == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.float32(f);
        }

        @NotNull
        @Override
        public WireOut float64(double d) {
            // Same rule for doubles: positive and negative zero are dropped, and NaN and every
            // other value are written.
            if (d == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.float64(d);
        }

        @NotNull
        @Override
        public WireOut fixedFloat32(float f) {
            if (f == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.fixedFloat32(f);
        }

        @Override
        @NotNull
        public WireOut int16(short i16) {
            if (i16 == 0) {
                bytes.writePosition(start);
                return DefaultZeroWire.this;
            }
            return super.int16(i16);
        }

        @Override
        @NotNull
        public WireOut fixedInt8(byte i8) {
            // Fixed-width encodings get the same zero check, so a dropped field costs no bytes
            // whatever width was requested.
            if (i8 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.fixedInt8(i8);
        }

        @NotNull
        @Override
        public WireOut uint8checked(int u8) {
            if (u8 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.uint8checked(u8);
        }

        @Override
        @NotNull
        public WireOut fixedInt16(short i16) {
            if (i16 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.fixedInt16(i16);
        }

        @NotNull
        @Override
        public WireOut uint16checked(int u16) {
            if (u16 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.uint16checked(u16);
        }

        @Override
        @NotNull
        public WireOut fixedInt32(int i32) {
            if (i32 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.fixedInt32(i32);
        }

        @Override
        @NotNull
        public WireOut fixedOrderedInt32(int i32) {
            if (i32 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.fixedOrderedInt32(i32);
        }

        @NotNull
        @Override
        public WireOut uint32checked(long u32) {
            if (u32 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.uint32checked(u32);
        }

        @Override
        @NotNull
        public WireOut fixedInt64(long i64) {
            if (i64 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.fixedInt64(i64);
        }

        @NotNull
        @Override
        public WireOut fixedFloat64(double d) {
            if (d == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.fixedFloat64(d);
        }

        @NotNull
        @Override
        public WireOut int64_0x(long i64) {
            // A zero written through the hex-style form is dropped like any other zero long.
            if (i64 == 0) {
                rewind();
                return DefaultZeroWire.this;
            }
            return super.int64_0x(i64);
        }
    }
}
