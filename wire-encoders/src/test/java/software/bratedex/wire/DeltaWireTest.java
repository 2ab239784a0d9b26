/*
 * Tests DeltaWire: a field name is written in full once and then by id. A keyed marshallable is
 * written in full the first time its key appears and later as only the fields that changed. The
 * output is read back with a BinaryWire and must equal the quotes written.
 */
package software.bratedex.wire;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.wire.BinaryWire;
import net.openhft.chronicle.wire.KeyedMarshallable;
import net.openhft.chronicle.wire.SelfDescribingMarshallable;
import net.openhft.chronicle.wire.Wire;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeltaWireTest {

    /**
     * The key is the symbol, so quotes with the same symbol count as one object; price is 1.25 in
     * every quote and so never appears in a delta.
     */
    static class Quote extends SelfDescribingMarshallable implements KeyedMarshallable {
        String symbol;
        int size;
        double price;
        String note = "";

        Quote(String symbol, int size, String note) {
            this.symbol = symbol;
            this.size = size;
            this.price = 1.25;
            this.note = note;
        }

        @Override
        public void writeKey(Bytes<?> bytes) {
            bytes.writeUtf8(symbol);
        }
    }

    /**
     * Writes each quote under the same field name and returns the size of each write.
     */
    private static long[] writeAll(Bytes<?> bytes, Quote... quotes) {
        Wire wire = new DeltaWire(bytes);
        long[] sizes = new long[quotes.length];
        for (int i = 0; i < quotes.length; i++) {
            // The size of each write is the difference in write position before and after it.
            long start = bytes.writePosition();
            wire.write("quote").typedMarshallable(quotes[i]);
            sizes[i] = bytes.writePosition() - start;
        }
        return sizes;
    }

    private static void assertReadBack(Bytes<?> bytes, Quote... quotes) {
        Wire in = new BinaryWire(bytes, false, false, false, Integer.MAX_VALUE, "binary", true);
        for (Quote quote : quotes) {
            assertEquals(quote, in.read("quote").object());
        }
    }

    @Test
    void namesAndKeyedObjectsAreSentInFullOnceThenAsIdsAndDeltas() {
        Bytes<?> bytes = Bytes.elasticByteBuffer();
        // The second quote differs from the first only in size, 1000 (0x03E8) to 1001 (0x03E9), so
        // only the low byte changes; the third equals the second.
        Quote[] quotes = {new Quote("AB", 1000, ""), new Quote("AB", 1001, ""), new Quote("AB", 1001, "")};

        long[] sizes = writeAll(bytes, quotes);

        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of times "quote" occurs.
        assertEquals(1, bytes.to8bitString().split("quote", -1).length - 1, "field name in full once");
        // name id (2), object id (2), one-byte length (2), then the changed field's id (2) and its low byte (2)
        assertEquals(10, sizes[1]);
        // an unchanged object: ids and an empty body
        assertEquals(6, sizes[2]);
        assertReadBack(bytes, quotes);
    }

    @Test
    void deltaBodyOfSeveralHundredBytesIsWrittenWithALongLength() {
        Bytes<?> bytes = Bytes.elasticByteBuffer();
        // The 300-character note makes the changed body larger than a one-byte length can count,
        // so the write must exceed 300 bytes and still read back.
        Quote[] quotes = {new Quote("AB", 1000, ""), new Quote("AB", 1000, "x".repeat(300))};

        long[] sizes = writeAll(bytes, quotes);

        assertEquals(true, sizes[1] > 300);
        assertReadBack(bytes, quotes);
    }
}
