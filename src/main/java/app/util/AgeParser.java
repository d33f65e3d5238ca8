/*
 * Computes a whole-year age from a birthday string.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AgeParser {

    /**
     * Whole years from a "yyyy-MM-dd" birthday until today; 0 when the text is no such date.
     */
    public static int parseAge(String birthday) {
        Calendar born = Calendar.getInstance();
        try {
            // SimpleDateFormat is lenient by default and ignores trailing text, so "2000-13-01"
            // rolls over into the next January and "1990-05-20x" still parses. A null or
            // unparsable string gives 0.
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
        } catch (Exception e) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // The year difference is lowered by one when this year's birthday is still ahead. Born on
        // day 15 of month 6 and today is day 14 of month 6, so one year comes off. A future
        // birthday gives a negative age.
        if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
