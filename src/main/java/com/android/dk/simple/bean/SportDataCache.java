/*
 * Stores sport data records in the local unupload_data_cache SQLite table through DatabaseHelper
 * and tracks their upload state with upload_flag. Records are inserted, listed among rows whose
 * flag is 0 using optional device, sensor and start-time filters, marked as uploaded by _id, or
 * deleted by an exact device, sensor and start-time match. Each method opens its own database
 * handle and closes it before returning, so no connection is held between calls.
 */
package com.android.dk.simple.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class SportDataCache {


    /**
     * Shared by all methods; each call takes a database from it and closes that database itself.
     */
    DatabaseHelper cacheHelper;

    public SportDataCache(Context context) {
        cacheHelper = new DatabaseHelper(context);
    }

    /**
     * 将传入运动数据存入本地
     */
    public void insertSportData(SportCacheDataEntity sportCacheDataEntity) {
        SQLiteDatabase db = cacheHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data_cache", sportCacheDataEntity.getData_cache());
        values.put("device_type", sportCacheDataEntity.getDevice_type());
        values.put("upload_flag", sportCacheDataEntity.getUpload_flag());
        values.put("sensor_type", sportCacheDataEntity.getSensor_type());
        values.put("start_time", sportCacheDataEntity.getStart_time());
        // The entity's _id, type and detailUrl are not written; the flag is stored as given, so a
        // fresh entity with flag 0 is picked up by the queries below.
        db.insert("unupload_data_cache ", null, values);
        db.close();
    }

    /**
     * 获取未生成同步记录的数据(按设备类型)
     *
     * @param deviceType:设备类型为空时查询所有类型
     * @param sportType：运动类型为空时查询所有类型
     */
    public List<SportCacheDataEntity> getUnUploadDataByGroup(String deviceType, String sportType) {
        // Stays null when nothing matches, so callers get null rather than an empty list.
        List<SportCacheDataEntity> dataCaches = null;
        SQLiteDatabase db = cacheHelper.getReadableDatabase();
        String selectRows = "SELECT * FROM unupload_data_cache ";
        String where = " WHERE upload_flag=0";
        List<String> args = new ArrayList<>();
        // A filter is appended only for a non-empty argument, with its value bound as a ?
        // parameter in the same order. Example: deviceType "X" with an empty sportType gives WHERE
        // upload_flag=0 AND device_type=? with args [X]; both empty lists every row not yet
        // uploaded.
        if (!TextUtils.isEmpty(deviceType)) {
            where += " AND device_type=?";
            args.add(deviceType);
        }
        if (!TextUtils.isEmpty(sportType)) {
            where += " AND sensor_type=?";
            args.add(sportType);
        }

        // GROUP BY start_time returns one row per distinct start time; which of that time's rows
        // supplies the other columns is left to SQLite.
        String query = selectRows + where + " GROUP BY start_time";
        Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
        if (cursor != null && cursor.getCount() > 0) {
            dataCaches = new ArrayList<>();
            // Columns are looked up by name, so the column order of the table does not matter.
            while (cursor.moveToNext()) {
                SportCacheDataEntity sportCacheDataEntity = new SportCacheDataEntity();
                sportCacheDataEntity.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
                sportCacheDataEntity.setData_cache(cursor.getString(cursor.getColumnIndex
                        ("data_cache")));
                sportCacheDataEntity.setDevice_type(cursor.getString(cursor.getColumnIndex
                        ("device_type")));
                sportCacheDataEntity.setUpload_flag(cursor.getInt(cursor.getColumnIndex
                        ("upload_flag")));
                sportCacheDataEntity.setSensor_type(cursor.getString(cursor.getColumnIndex
                        ("sensor_type")));
                sportCacheDataEntity.setStart_time(cursor.getString(cursor.getColumnIndex
                        ("start_time")));
                dataCaches.add(sportCacheDataEntity);
            }
        }

        // The cursor is closed before the database it came from.
        cursor.close();
        db.close();
        return dataCaches;
    }

    /**
     * Marks one row as uploaded by its _id (SQLite column names ignore case, so _ID matches it);
     * both getUnUpload queries then exclude that row.
     */
    public void updateSportFlag(long seq) {
        SQLiteDatabase db = cacheHelper.getWritableDatabase();
        String sql = "UPDATE unupload_data_cache  SET upload_flag=1 WHERE _ID=" + seq;
        db.execSQL(sql);
        db.close();
    }

    public void updateSportAllFlag() {
    }

    /**
     * 查询数据库 设备类型，运动类型，开始运动开始时间 查询本地运动数据
     */
    public List<SportCacheDataEntity> getUnUploadDataByType(String deviceTypes,
                                                            String sportType, String startTime) {
        // Applies the same filtering as getUnUploadDataByGroup plus an optional exact start_time,
        // with no grouping, so every matching row not yet uploaded is returned; the result is null
        // when none match.
        List<SportCacheDataEntity> dataCaches = null;
        SQLiteDatabase database = cacheHelper.getReadableDatabase();
        String selectSql = "SELECT * FROM unupload_data_cache ";
        String where = " WHERE upload_flag=0";
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(deviceTypes)) {
            where += " AND device_type=?";
            args.add(deviceTypes);
        }
        if (!TextUtils.isEmpty(sportType)) {
            where += " AND sensor_type=?";
            args.add(sportType);
        }
        if (!TextUtils.isEmpty(startTime)) {
            where += " AND start_time=?";
            args.add(startTime);
        }
        String query = selectSql + where;
        Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
        if (cursor != null && cursor.getCount() > 0) {
            dataCaches = new ArrayList<>();
            while (cursor.moveToNext()) {
                SportCacheDataEntity sportCacheDataEntity = new SportCacheDataEntity();
                sportCacheDataEntity.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
                sportCacheDataEntity.setData_cache(cursor.getString(cursor.getColumnIndex
                        ("data_cache")));
                sportCacheDataEntity.setDevice_type(cursor.getString(cursor.getColumnIndex
                        ("device_type")));
                sportCacheDataEntity.setUpload_flag(cursor.getInt(cursor.getColumnIndex
                        ("upload_flag")));
                sportCacheDataEntity.setSensor_type(cursor.getString(cursor.getColumnIndex
                        ("sensor_type")));
                sportCacheDataEntity.setStart_time(cursor.getString(cursor.getColumnIndex
                        ("start_time")));
                dataCaches.add(sportCacheDataEntity);
            }
        }

        cursor.close();
        database.close();
        return dataCaches;
    }

    /**
     * Unlike the queries, all three values are always part of the condition and upload_flag is not
     * checked, so every row matching the device type, sensor type and start time is removed
     * whether uploaded or not.
     */
    public void deleteUploadData(String deviceTypes, String sportType, String startTime) {
        SQLiteDatabase database = cacheHelper.getWritableDatabase();
        String where = "device_type=? AND sensor_type=? AND start_time=?";
        String[] whereObject = new String[]{deviceTypes, sportType, startTime};
        database.delete("unupload_data_cache ", where, whereObject);
        database.close();
    }

}
