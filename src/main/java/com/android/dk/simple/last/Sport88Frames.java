package com.android.dk.simple.last;

import app.util.HexFormatter;

/**
 * The "88" frames of the Sport0 / Knob-S modules, shared by SportTramissionBleActivity and
 * SportTramissionBle3DActivity. A frame is hex text, one token per byte ("88 04 13 ..."). The
 * handshake request has the 8A modules' shape with head 88; the replies are checked here.
 */
public class Sport88Frames {

    /** Byte i of a frame. */
    public static int at(String[] t, int i) {
        return Integer.parseInt(t[i], 16);
    }

    /** Bytes from..to as one big-endian number ("01 2C" gives 300). */
    public static int value(String[] t, int from, int to) {
        int v = 0;
        for (int i = from; i <= to; i++) {
            v = v * 256 + at(t, i);
        }
        return v;
    }

    /**
     * Whether a "88 01" reply answers the randoms r1..r5 of handshake variant mode: bytes 3..7 are
     * the five answers, byte 8 the module id, byte 9 the answers' check.
     */
    public static boolean handshakeReplyOk(String[] t, int mode, int id, int r1, int r2, int r3, int r4, int r5) {
        if (t.length <= 9) return false;
        int e1, e2, e3, e4, e5, check;
        if (mode == 1) {
            e1 = ((r1 + r2) / 2 + r3) % 256;
            e2 = ((r3 + r2) / 3 + r5) % 256;
            e3 = (r3 + r4) / 5 % 256;
            e4 = ((r5 + r4) / 2 + r2) % 256;
            e5 = ((r5 + r1) / 2 + r4) % 256;
            check = (e1 + e2 + e3 + e4 + e5) % 256;
        } else if (mode == 2) {
            e1 = ((r1 + r2) / 5 + r3) % 256;
            e2 = ((r3 + r2) / 2 + r5) % 256;
            e3 = ((r3 + r4) / 3 + r1) % 256;
            e4 = ((r5 + r4) / 2 + r2) % 256;
            e5 = ((r5 + r1) * 3 + r4) % 256;
            check = (e1 + e2 + e3 * 2 + e4 / 5 + e5) % 256;
        } else {
            e1 = ((r1 + r2) / 5 + r3) % 256;
            e2 = ((r2 + r3) / 2 + r5) % 256;
            e3 = ((r3 + r3) / 7 + r1) % 256;
            e4 = ((r5 + r4) / 3 + r4) % 256;
            e5 = ((r1 + r5) * 2 + r5) % 256;
            check = ((e1 + e2) / 7 + e1 / e2 + e3 * 5 + (e2 + e4) % 3 + (e4 + e5) % 37) % 256;
        }
        return at(t, 8) == id && at(t, 3) == e1 && at(t, 4) == e2 && at(t, 5) == e3
                && at(t, 6) == e4 && at(t, 7) == e5 && at(t, 9) == check;
    }

    /**
     * Request for the machine's parameters; kind 01 bike, 02 treadmill, 03 boat, 04 elliptical,
     * 05 rope. The "88 03" reply has the module id in byte 8, the perimeter (m) in bytes 3-4 and
     * kcal per km in bytes 5-6, each a whole byte and hundredths.
     */
    public static String parametersCommand(String device, int id) {
        String kind = "bike".equals(device) ? "01" : "treadmill".equals(device) ? "02"
                : "boat".equals(device) ? "03" : "rope".equals(device) ? "05" : "04";
        return "88 03 08 " + kind + ("rope".equals(device) ? " 00 " : " 01 ") + HexFormatter.toHex(id) + " " + kind + " 55";
    }

    /**
     * Whether a live "88 04" frame is whole and comes from module id, whose byte is 14 on Sport0
     * modules and 10 on Knob-S ones. Byte 18 is (b3+b11+b6)%7 + (b4+b9)%3 + (b3+136)%19.
     */
    public static boolean liveFrameOk(String[] t, boolean sport0, int id) {
        return t.length > 18 && at(t, sport0 ? 14 : 10) == id && t.length >= at(t, 2)
                && (at(t, 3) + at(t, 11) + at(t, 6)) % 7 + (at(t, 4) + at(t, 9)) % 3 + (at(t, 3) + 136) % 19 == at(t, 18);
    }

    /** Count of a live frame (bytes 3-4). */
    public static int liveCount(String[] t) {
        return value(t, 3, 4);
    }

    /** Cadence per minute of a live frame: byte 5 on Sport0 modules, bytes 5-6 on Knob-S ones. */
    public static int liveCadence(String[] t, boolean sport0) {
        return sport0 ? at(t, 5) : value(t, 5, 6);
    }

    /** Heart rate the machine measured (byte 12; Sport0 modules only, Knob-S ones send none). */
    public static int liveHeart(String[] t) {
        return at(t, 12);
    }
}
