/*
 * Mirrors one row of the unupload_data_cache table that SportDataCache writes and reads: cached
 * data text, device and sensor type, start time and upload flag, plus the row _id. SportDataCache
 * fills _id only when reading rows back, and never reads or writes type or detailUrl, so those two
 * are set only by other callers.
 */
package com.android.dk.simple.bean;

public class SportCacheDataEntity {

    private String data_cache;
    private String device_type;
    private String sensor_type;
    private String start_time;
    private String type;
    private long _id;
    /**
     * SportDataCache's queries return only rows where this is 0; updateSportFlag sets it to 1,
     * after which those queries skip the row. A new entity starts at 0.
     */
    private int upload_flag;
    private String detailUrl;

    public String getData_cache() {
        return data_cache;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getSensor_type() {
        return sensor_type;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getType() {
        return type;
    }

    public int getUpload_flag() {
        return upload_flag;
    }

    public long get_id() {
        return _id;
    }

    public void setData_cache(String data_cache) {
        this.data_cache = data_cache;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setSensor_type(String sensor_type) {
        this.sensor_type = sensor_type;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpload_flag(int upload_flag) {
        this.upload_flag = upload_flag;
    }

    public void set_id(long _id) {
        this._id = _id;
    }
}
