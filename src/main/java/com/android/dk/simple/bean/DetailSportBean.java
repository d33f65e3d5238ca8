/*
 * Holds the results of one workout as typed fields: source platform, equipment type and device
 * name, motion count, speed, duration, frequencies, heart-rate figures, a JSON heart-rate
 * parameter object, mileage, calories, training pressure and grade, sport level, pull values,
 * start and end times, and a data header. The full constructor sets every field except accountId,
 * which only setAccountId fills. Apart from plain getters and setters, there are two setSumCalorie
 * overloads, and getAverageHeart widens its int field to double.
 */
package com.android.dk.simple.bean;

import org.json.JSONObject;

/**
 * 单次运动数据
 */
public class DetailSportBean {
    /**
     * plat : int// 数据来源平台
     * equipType : String// 设备硬件类型
     * deviceName : String //设备名称
     * motionCount : int //运动次数
     * averageSpeed : double// 平均速度
     * sumDuration : int// 运动总时长
     * averageFrequency : int// 平均频率
     * maxFrequency : int// 最大频率
     * recordDataFileUri : String// 记录数据文件存放地址
     * averageHeart : int// 平均心率
     * maxHeart : int// 最大心率
     * heartParam : JSONObject// 心率参数
     * sumMileage : double// 运动总里程
     * sumCalorie : double// 总卡路里
     * trainPressure : double// 训练压力
     * trainGrade : int// 训练等级
     * sportLevel : double// 运动水平
     * averagePull : int// 平均拉力
     * maxpull : int// 运动最大拉力
     * startDate : long// 运动开始时间
     * endDate : long// 运动结束时间
     * head : String// 数据包头
     */

    public DetailSportBean(int plat, String equipType, String deviceName, int motionCount, double averageSpeed, int sumDuration, int averageFrequency, int maxFrequency, String recordDataFileUri, int averageHeart, int maxHeart, JSONObject heartParam, double sumMileage, double sumCalorie, double trainPressure, int trainGrade, double sportLevel, int averagePull, int maxpull, long startDate, long endDate, String head) {
        // Each argument is assigned to the field of the same name with no range checks; accountId
        // is left null.
        this.plat = plat;
        this.equipType = equipType;
        this.deviceName = deviceName;
        this.motionCount = motionCount;
        this.averageSpeed = averageSpeed;
        this.sumDuration = sumDuration;
        this.averageFrequency = averageFrequency;
        this.maxFrequency = maxFrequency;
        this.recordDataFileUri = recordDataFileUri;
        this.averageHeart = averageHeart;
        this.maxHeart = maxHeart;
        // Only the reference is stored, so later changes to the passed JSONObject show through
        // getHeartParam.
        this.heartParam = heartParam;
        this.sumMileage = sumMileage;
        this.sumCalorie = sumCalorie;
        this.trainPressure = trainPressure;
        this.trainGrade = trainGrade;
        this.sportLevel = sportLevel;
        this.averagePull = averagePull;
        this.maxpull = maxpull;
        this.startDate = startDate;
        this.endDate = endDate;
        this.head = head;
    }

    /**
     * The constructor does not set this field, so it stays null until setAccountId is called.
     */
    private String accountId;
    private int plat;
    private String equipType;
    private String deviceName;
    private int motionCount;
    private double averageSpeed;

    /**
     * An int, unlike the double speed and mileage fields, so the duration can never hold a
     * fraction.
     */
    private int sumDuration;

    private int averageFrequency;
    private int maxFrequency;
    /**
     * Only the location text is kept; nothing in this class opens or reads the file.
     */
    private String recordDataFileUri;
    private int averageHeart;
    private int maxHeart;
    /**
     * Stored as an org.json object, not split into fields, so its keys are not checked here.
     */
    private  JSONObject heartParam;
    private double sumMileage;
    private double sumCalorie;
    private double trainPressure;

    private int trainGrade;
    private double sportLevel;

    private int averagePull;
    private int maxpull;

    /**
     * Both times are longs taken as given; nothing checks that endDate is not before startDate.
     */
    private long startDate;
    private long endDate;

    private String head;

    public String getAccountId() {
        return accountId;
    }

    public int getAverageFrequency() {
        return averageFrequency;
    }

    /**
     * Returns the int field widened to double, so a stored 142 comes back as 142.0, while
     * setAverageHeart still takes an int.
     */
    public double getAverageHeart() {
        return averageHeart;
    }

    public int getAveragePull() {
        return averagePull;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getEquipType() {
        return equipType;
    }

    public String getHead() {
        return head;
    }

    public JSONObject getHeartParam() {
        return heartParam;
    }

    public int getMaxFrequency() {
        return maxFrequency;
    }

    public int getMaxHeart() {
        return maxHeart;
    }

    /**
     * The lower-case p in maxpull carries through the field, constructor parameter, getter and
     * setter alike.
     */
    public int getMaxpull() {
        return maxpull;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getPlat() {
        return plat;
    }

    public String getRecordDataFileUri() {
        return recordDataFileUri;
    }

    public double getSportLevel() {
        return sportLevel;
    }

    public long getStartDate() {
        return startDate;
    }

    public double getSumCalorie() {
        return sumCalorie;
    }

    public int getSumDuration() {
        return sumDuration;
    }

    public double getSumMileage() {
        return sumMileage;
    }

    public int getTrainGrade() {
        return trainGrade;
    }

    public double getTrainPressure() {
        return trainPressure;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAverageFrequency(int averageFrequency) {
        this.averageFrequency = averageFrequency;
    }

    public void setAverageHeart(int averageHeart) {
        this.averageHeart = averageHeart;
    }

    public void setAveragePull(int averagePull) {
        this.averagePull = averagePull;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setEquipType(String equipType) {
        this.equipType = equipType;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setHeartParam(JSONObject heartParam) {
        this.heartParam = heartParam;
    }

    public void setMaxFrequency(int maxFrequency) {
        this.maxFrequency = maxFrequency;
    }

    public void setMaxHeart(int maxHeart) {
        this.maxHeart = maxHeart;
    }

    public void setMaxpull(int maxpull) {
        this.maxpull = maxpull;
    }

    public void setMotionCount(int motionCount) {
        this.motionCount = motionCount;
    }

    public void setPlat(int plat) {
        this.plat = plat;
    }

    public void setRecordDataFileUri(String recordDataFileUri) {
        this.recordDataFileUri = recordDataFileUri;
    }

    public void setSportLevel(double sportLevel) {
        this.sportLevel = sportLevel;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    /**
     * Overload for double values; the int overload below writes the same field.
     */
    public void setSumCalorie(double sumCalorie) {
        this.sumCalorie = sumCalorie;
    }

    public void setSumDuration(int sumDuration) {
        this.sumDuration = sumDuration;
    }

    public void setSumMileage(double sumMileage) {
        this.sumMileage = sumMileage;
    }

    public void setTrainGrade(int trainGrade) {
        this.trainGrade = trainGrade;
    }

    public void setTrainPressure(double trainPressure) {
        this.trainPressure = trainPressure;
    }

    /**
     * The int form widens to double, so 350 is stored as 350.0. A call with an int argument picks
     * this overload, and a double argument picks the one above.
     */
    public void setSumCalorie(int calorie) {
        this.sumCalorie = calorie;
    }
}
