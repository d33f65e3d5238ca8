/*
 * Exercises SportDataDao under Robolectric with account "42". The before-method clears the user,
 * device and sport tables so each test starts empty. The tests check that the user row is read
 * back by column position, that a new device replaces the bound device of the same type, and that
 * workouts are saved once per start time and paged newest first.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.UserDeviceBean;

import app.util.AvatarUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportDataDaoTest {
    private SportDataDao dao;

    @Before
    public void signIn() {
        // The account id is set before the DAO is built, and it matches the accountId the device
        // helper gives every device.
        SettingsStore.getInstance().setAccountId("42");
        dao = new SportDataDao();
        dao.clearUsers();
        dao.clearUserDevices();
        dao.clearSportData();
    }

    @Test
    public void userRowIsReadBackByColumnPosition() {
        Calendar born = Calendar.getInstance();
        // Going back 30 years and then one more day makes the age exactly 30 on any run date, away
        // from the birthday boundary. 220 - 30 = 190 is the value asserted below.
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.DAY_OF_YEAR, -1);
        String birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(born.getTime());
        // Row positions are one more than argument positions: "Ann" is argument 2 and column 3,
        // "1" is argument 7 and column 8, "intro" is argument 17 and column 18, and the birthday
        // is argument 15 and column 16.
        dao.insertUser("42", "sign", "Ann", "avatar/icon_1", "13900000000", "", "", "1", "170",
                "", "", "", "Province", "City", "", birthday, "60", "intro");

        Object[] row = dao.getUserRow();
        assertEquals("Ann", row[3]);
        // The text "1" comes back as the Integer 1, so this column is read as a number and not as
        // text.
        assertEquals(1, row[8]);
        assertEquals("intro", row[18]);
        assertEquals("avatar/icon_1", dao.getUserField("imageUrl"));
        // AvatarUtils takes the birthday from column 16: the maximum heart rate 220 - age.
        assertEquals(190, AvatarUtils.getAvatarSize());
    }

    @Test
    public void aDeviceReplacesTheBoundDeviceOfItsType() {
        dao.insertUserDevice(device("AA:01", "bike"));
        dao.insertUserDevice(device("AA:02", "boat"));
        // A second "bike" arrives, so it replaces AA:01. That leaves two rows, one bike and one
        // boat.
        dao.insertUserDevice(device("AA:03", "bike"));

        ArrayList<UserDeviceBean> devices = dao.getUserDevices();
        assertEquals(2, devices.size());
        assertEquals("Bike AA:03", dao.getDeviceName("bike"));
    }

    @Test
    public void aWorkoutIsSavedOncePerStartTimeAndPagedNewestFirst() {
        dao.saveSportData(workout("1000", "2000", "1.5"));
        // This has the same start time as the save before it, so only one row is kept, and the
        // assertions show it holds the later mileage, 2.5.
        dao.saveSportData(workout("1000", "2000", "2.5"));
        dao.saveSportData(workout("3000", "4000", "4.0"));

        // With page size 1, page 1 holds start 3000 (mileage 4.0), page 2 holds start 1000
        // (mileage 2.5), and page 3 is past the two rows, so it is empty.
        ArrayList<BicycleUploadBean> first = dao.getSportDataPage(1, 1);
        assertEquals(1, first.size());
        assertEquals("4.0", first.get(0).getSumMileage());
        ArrayList<BicycleUploadBean> second = dao.getSportDataPage(2, 1);
        assertEquals("2.5", second.get(0).getSumMileage());
        assertEquals(0, dao.getSportDataPage(3, 1).size());
    }

    private static UserDeviceBean device(String id, String type) {
        UserDeviceBean d = new UserDeviceBean();
        d.setDeviceId(id);
        // The type is capitalised and the id appended, so "bike" and "AA:03" give "Bike AA:03",
        // the name asserted for the bike slot.
        d.setDeviceName(type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1) + " " + id);
        d.setType(type);
        d.setAccountId("42");
        return d;
    }

    private static BicycleUploadBean workout(String start, String end, String mileage) {
        BicycleUploadBean b = new BicycleUploadBean();
        b.setStartTime(start);
        b.setEndTime(end);
        b.setSumMileage(mileage);
        b.setDeviceType("bike");
        return b;
    }
}
