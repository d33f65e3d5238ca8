package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. SportDataDao reads its rows by column position, so each table keeps the
 * column order below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "sport.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table user(id integer primary key autoincrement, accountId, numerSign, nickName,"
                + " imageUrl, phone, email, idCard, sex integer, height, qq, weixin, weibo, province, city,"
                + " addressDetail, birthday, weight, instruction)");
        db.execSQL("create table userdevice(id integer primary key autoincrement, deviceId, deviceName,"
                + " deviceAlias, type, accountId, instruction)");
        db.execSQL("create table sportData(id integer primary key autoincrement, modelId, sumMileage, sumCalorie,"
                + " sumCircle, sumDuration, startTime, endTime, deviceType, avgSpeed, avgHeart, avgCadence, accountId)");
        db.execSQL("create table heart_history(id integer primary key autoincrement, startTime, heart, other, accountId)");
        db.execSQL("create table unupload_data_cache(_id integer primary key autoincrement, data_cache, device_type,"
                + " upload_flag integer default 0, sensor_type, start_time)");
        db.execSQL("create table alldisease(disid, dname)");
        db.execSQL("create table ills(disid integer, name, alias, attention, cause, checkups, con_symptoms, cure,"
                + " department, description, diagnosis, prevention, symptoms)");
        db.execSQL("create table medical(mid, ad_url, chemicals, chinese_name, contrindiction, effects, image,"
                + " interaction, pharmacology, precautions, price, side_effect, storage)");
        db.execSQL("create table alldrugs(did, ttitle)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
