package disease;

import java.io.UnsupportedEncodingException;

/**
 * Index letters for disease and drug names. There is no pinyin dictionary here: a Chinese
 * character of the GB2312 first level (the 3755 common ones, which that code table orders by
 * pinyin) gives the initial of its pinyin, found from the code where each initial's run starts.
 * Latin letters and digits are kept; any other character is kept as it is.
 */
public class DiseaseManager {
    private static DiseaseManager instance;

    /** GB2312 code of the first character of each initial, and that initial (no I, U, V). */
    private static final int[] STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
            0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1};
    private static final char[] INITIALS = "abcdefghjklmnopqrstwxyz".toCharArray();
    /** Last character of the first level. */
    private static final int LAST = 0xD7F9;

    public static synchronized DiseaseManager getInstance() {
        if (instance == null) {
            instance = new DiseaseManager();
        }
        return instance;
    }

    /**
     * The name with each common Chinese character replaced by the lower-case initial of its
     * pinyin, e.g. "高血压" gives "gxy" and "B超" gives "Bc".
     */
    public String getPinyin(String chinese) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            char c = chinese.charAt(i);
            if (c < 0x80) {
                sb.append(c);
                continue;
            }
            char initial = initialOf(c);
            sb.append(initial != 0 ? initial : c);
        }
        return sb.toString();
    }

    /** The pinyin initial of one character, or 0 when it is not a first-level GB2312 one. */
    private char initialOf(char c) {
        byte[] b;
        try {
            b = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        if (b.length != 2) {
            return 0;
        }
        int code = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
        if (code < STARTS[0] || code > LAST) {
            return 0;
        }
        for (int i = STARTS.length - 1; i >= 0; i--) {
            if (code >= STARTS[i]) {
                return INITIALS[i];
            }
        }
        return 0;
    }
}
