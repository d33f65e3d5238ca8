/*
 * Computes a number from the stored user's age and an avatar URL from the stored image path,
 * falling back to fixed defaults when a value is missing.
 */
package app.util;

import app.database.SportDataDao;

public class AvatarUtils {
    public static int getAvatarSize() {
        Object[] row = new SportDataDao().getUserRow();
        // A missing row, the text "null" or an empty column 16 gives the default 160.
        if (row == null || row.length <= 2
                || row[16].toString().equals("null")
                || row[16].toString().length() <= 0) {
            return 160;
        }

        int age = AgeParser.parseAge(row[16].toString());
        // Ages over 60 also give 160; otherwise the result is 220 minus age, so age 30 gives 190.
        if (age > 60) {
            return 160;
        } else {
            return 220 - age;
        }
    }

    public static String getAvatarUrl() {
        String imageUrl = new SportDataDao().getUserField("imageUrl");
        if (imageUrl == null || "".equals(imageUrl) || "null".equals(imageUrl)) {
            return "https://rest.appvendor.example/avatar/default_avatar.png";
        } else {
            return "https://ant.appvendor.example/" + imageUrl;
        }
    }
}
