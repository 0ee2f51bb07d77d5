/*
 * BasicConvert's bitmap, hex, packing and number formatting, and its demo.
 */
package cn.com.torbenia.utils.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BasicConvertTest {

    @Test
    public void bitmapBitsAreNumberedFromOne() {
        // Bits are numbered from 1, starting at the most significant bit of byte 0. Bit 3 is 0x20,
        // turning 0x01 into 0x21, and bit 9 is the top bit of byte 1, turning 0x02 into 0x82.
        byte[] map = {1, 2};
        BasicConvert.setBit(map, 3);
        BasicConvert.setBit(map, 9);
        // Bit 0 lies outside the numbering, so setting it changes nothing and checking it gives
        // false.
        BasicConvert.setBit(map, 0);
        assertArrayEquals(new byte[] {0x21, (byte) 0x82}, map);
        assertTrue(BasicConvert.checkBit(map, 3));
        assertFalse(BasicConvert.checkBit(map, 4));
        assertFalse(BasicConvert.checkBit(map, 0));
    }

    @Test
    public void hexRoundTrips() {
        byte[] b = {0x0A, (byte) 0xFF, 0x35};
        assertEquals("0AFF35", BasicConvert.byteArray2hexString(b));
        // The second argument is the starting offset.
        assertEquals("FF35", BasicConvert.byteArray2hexString(b, 1));
        // A third argument that reaches past the array is cut back to the array's end, leaving
        // only the last byte.
        assertEquals("35", BasicConvert.byteArray2hexString(b, 2, 10));
        // Lowercase hex parses, while the output above is always uppercase.
        assertArrayEquals(b, BasicConvert.hexString2byteArray("0aff35"));
        // Byte 0x35 read as text from offset 2 is the character '5'.
        assertEquals("5", BasicConvert.byteArray2String(b, 2));
    }

    @Test
    public void numbersArePackedBigEndian() {
        byte[] buf = new byte[10];
        // The int is written big-endian into bytes 1 to 4 of buf, and the call also returns those
        // four bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, BasicConvert.int2byte(0x01020304, buf, 1));
        assertEquals(0x01020304, BasicConvert.byte2int(buf, 1));
        // A first byte of 0xFF sets the sign bit, so the int read back is negative.
        assertEquals(0xFF000001, BasicConvert.byte2int(new byte[] {-1, 0, 0, 1}));

        // Offset 8 of the 10-byte buffer uses its last two bytes, and -32768 checks that the sign
        // survives the round trip.
        BasicConvert.short2byte((short) -32768, buf, 8);
        assertEquals(-32768, BasicConvert.byte2short(buf, 8));
        assertEquals(0x0102, BasicConvert.byte2short(BasicConvert.short2byte((short) 0x0102)));

        // The long fills bytes 2 to 9, overwriting part of the int written earlier, so only the
        // last value written is read back.
        BasicConvert.long2byte(0x0102030405060708L, buf, 2);
        assertEquals(0x0102030405060708L, BasicConvert.byte2long(buf, 2));
        assertEquals(-2L, BasicConvert.byte2long(BasicConvert.long2byte(-2L)));
    }

    @Test
    public void numberFormatPadsAndCutsToWidth() {
        assertEquals("0007", BasicConvert.numberFormat(7, 4));
        assertEquals("2048", BasicConvert.numberFormat(2048, 4));
        // Numbers wider than the width keep their low-order digits: 12345 at width 3 gives "345".
        assertEquals("345", BasicConvert.numberFormat(12345, 3));
    }

    @Test
    public void demoSetsABitAndRoundTripsHex() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BasicConvert.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        // The demo prints the bitmap before and after setting bit 3 (0x01 becomes 0x21, as above),
        // then the result of checking that bit.
        assertEquals("0102", lines[0]);
        assertEquals("2102", lines[1]);
        assertEquals("true", lines[2]);
        // the demo's text, through the platform charset both ways
        assertEquals(new String("你好".getBytes()), lines[lines.length - 1]);
    }
}
