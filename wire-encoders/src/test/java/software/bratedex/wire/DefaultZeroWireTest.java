/*
 * Tests DefaultZeroWire against Chronicle's BinaryWire. A null, false or zero value of any width
 * writes no bytes at all, not even its field name. Every other value writes exactly the bytes
 * BinaryWire writes. A marshallable whose default fields were dropped still reads back correctly
 * with a plain BinaryWire.
 */
package software.bratedex.wire;

import java.util.function.Consumer;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.wire.BinaryWire;
import net.openhft.chronicle.wire.SelfDescribingMarshallable;
import net.openhft.chronicle.wire.ValueOut;
import net.openhft.chronicle.wire.Wire;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultZeroWireTest {

    /**
     * Each field starts at null, false or zero, so the fields a test leaves unset are the ones
     * DefaultZeroWire drops.
     */
    static class Sample extends SelfDescribingMarshallable {
        String name;
        boolean flag;
        int count;
        long total;
        double ratio;
    }

    /**
     * Returns the write position after one field named "field" and one value, so a result of 0
     * means the name was held back together with the value.
     */
    private static long bytesWritten(Consumer<ValueOut> value) {
        Wire wire = new DefaultZeroWire(Bytes.elasticByteBuffer());
        value.accept(wire.write("field"));
        return wire.bytes().writePosition();
    }

    @Test
    void nullFalseAndZeroLeaveNoBytesKeyIncluded() {
        // Covers null text and object, false, and zero through every integer, unsigned, checked,
        // fixed-width, float and hex writer; float64 is given -0.0, which must also write nothing.
        Consumer<ValueOut>[] defaults = new Consumer[]{
            (Consumer<ValueOut>) v -> v.text((String) null),
            (Consumer<ValueOut>) v -> v.text((CharSequence) null),
            (Consumer<ValueOut>) v -> v.object(String.class, null),
            (Consumer<ValueOut>) v -> v.bool(false),
            (Consumer<ValueOut>) v -> v.int8((byte) 0),
            (Consumer<ValueOut>) v -> v.int16((short) 0),
            (Consumer<ValueOut>) v -> v.int32(0),
            (Consumer<ValueOut>) v -> v.int64(0L),
            (Consumer<ValueOut>) v -> v.int8(0L),
            (Consumer<ValueOut>) v -> v.int16(0L),
            (Consumer<ValueOut>) v -> v.int32(0L),
            (Consumer<ValueOut>) v -> v.uint8(0),
            (Consumer<ValueOut>) v -> v.uint16(0L),
            (Consumer<ValueOut>) v -> v.uint32(0L),
            (Consumer<ValueOut>) v -> v.uint8checked(0),
            (Consumer<ValueOut>) v -> v.uint16checked(0),
            (Consumer<ValueOut>) v -> v.uint32checked(0L),
            (Consumer<ValueOut>) v -> v.float32(0f),
            (Consumer<ValueOut>) v -> v.float64(-0.0),
            (Consumer<ValueOut>) v -> v.fixedInt8((byte) 0),
            (Consumer<ValueOut>) v -> v.fixedInt16((short) 0),
            (Consumer<ValueOut>) v -> v.fixedInt32(0),
            (Consumer<ValueOut>) v -> v.fixedInt64(0L),
            (Consumer<ValueOut>) v -> v.fixedFloat32(0f),
            (Consumer<ValueOut>) v -> v.fixedFloat64(0.0),
            (Consumer<ValueOut>) v -> v.int64_0x(0L)
        };
        for (int i = 0; i < defaults.length; i++) {
            // The index in the message identifies which writer failed.
            assertEquals(0L, bytesWritten(defaults[i]), "default value #" + i);
        }
    }

    @Test
    void otherValuesAreWrittenAsBinaryWireWritesThem() {
        Wire zero = new DefaultZeroWire(Bytes.elasticByteBuffer());
        Wire plain = new BinaryWire(Bytes.elasticByteBuffer());
        // The same fields go to both wires; equal hex shows that empty text (not null), true, a
        // negative byte, 1L << 40 and 0.5 pass through unchanged.
        for (Wire wire : new Wire[]{zero, plain}) {
            wire.write("text").text("");
            wire.write("flag").bool(true);
            wire.write("small").int8((byte) -3);
            wire.write("wide").fixedInt64(1L << 40);
            wire.write("ratio").float64(0.5);
        }
        assertEquals(plain.bytes().toHexString(), zero.bytes().toHexString());
    }

    @Test
    void marshallableWithZeroFieldsReadsBackWithPlainBinaryWire() {
        Sample sample = new Sample();
        sample.count = 7;
        sample.ratio = 1.5;
        Wire zero = new DefaultZeroWire(Bytes.elasticByteBuffer());
        zero.write("sample").marshallable(sample);
        Wire full = new BinaryWire(Bytes.elasticByteBuffer());
        full.write("sample").marshallable(sample);
        // Shorter because name (null), flag (false) and total (0) are left out.
        assertTrue(zero.bytes().writePosition() < full.bytes().writePosition());

        Sample read = new Sample();
        // Pre-filled with non-default values so equality proves that fields absent from the input
        // are reset to their defaults on read rather than kept.
        read.name = "stale";
        read.total = 99;
        new BinaryWire(zero.bytes()).read("sample").marshallable(read);

        assertEquals(sample, read);
    }
}
