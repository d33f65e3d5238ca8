package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bluetooth.ByteUtils;

import org.junit.Test;

/**
 * The device commands are hex text ("88 04 09 04 01 2C 01 32 55"), and the screens parse the
 * devices' frames from the same text.
 */
public class HexFormatterTest {

    @Test
    public void commandBytesAreTwoUpperCaseDigitsOfTheLowByte() {
        assertEquals("0B", HexFormatter.toHex(11));
        assertEquals("2C", HexFormatter.toHex(300));
        assertEquals("01 2C", HexFormatter.toShortHex(300));
        assertEquals("00 0A", HexFormatter.toShortHex(10));
    }

    @Test
    public void framesReadAsSpacedHexAndAMissingFrameAsNull() {
        assertEquals("88 0B FF ", ByteUtils.bytesToHexString(new byte[]{(byte) 0x88, 0x0B, (byte) 0xFF}));
        assertNull(ByteUtils.bytesToHexString(null));
    }
}
