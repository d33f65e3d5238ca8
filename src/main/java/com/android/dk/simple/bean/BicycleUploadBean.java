/*
 * Carries one cycling session for upload, with every figure held as a String: model id, totals for
 * mileage, calories, circles and duration, start and end time, device type, average, maximum and
 * minimum heart rate, cadence and speed, and a complete flag. It is a plain holder with an empty
 * constructor, a partial constructor, and a getter and setter for each field. Values can therefore
 * be filled all at once or one by one.
 */
package com.android.dk.simple.bean;

public class BicycleUploadBean {
    /**
     * Every value is text; nothing here parses, converts units or formats numbers.
     */
    private String modelId;
    private String sumMileage;
    private String sumCalorie;
    private String sumCircle;
    private String sumDuration;
    private String startTime;
    private String endTime;
    private String deviceType;
    private String avgHeart;
    private String avgCadence;
    private String avgSpeed;
    private String maxHeart;
    private String maxCadence;
    private String maxSpeed;
    private String minHeart;
    private String minCadence;
    private String minSpeed;
    /**
     * Neither constructor fills this field, so it stays null until setComplete is called.
     */
    private String complete;

    /**
     * Leaves all eighteen fields null, ready for filling through the setters.
     */
    public BicycleUploadBean() {

    }

    /**
     * Fills eleven fields and leaves the max, min and complete fields null. The parameter order
     * puts avgSpeed ninth, before avgHeart and avgCadence, which differs from the field order, so
     * callers must pass speed in that slot.
     */
    public BicycleUploadBean(String modelId, String sumMileage, String sumCalorie, String sumCircle, String sumDuration, String startTime, String endTime, String deviceType, String avgSpeed, String avgHeart, String avgCadence) {
        this.modelId = modelId;
        this.sumMileage = sumMileage;
        this.sumCalorie = sumCalorie;
        this.sumCircle = sumCircle;
        this.sumDuration = sumDuration;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceType = deviceType;
        this.avgHeart = avgHeart;
        this.avgCadence = avgCadence;
        this.avgSpeed = avgSpeed;
    }

    /**
     * Getters return the stored strings as they are, with no defaults, so any field that was never
     * set comes back null.
     */
    public String getAvgCadence() {
        return avgCadence;
    }

    public String getAvgHeart() {
        return avgHeart;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public String getComplete() {
        return complete;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getMaxCadence() {
        return maxCadence;
    }

    public String getMaxHeart() {
        return maxHeart;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public String getMinCadence() {
        return minCadence;
    }

    public String getMinHeart() {
        return minHeart;
    }

    public String getMinSpeed() {
        return minSpeed;
    }

    public String getModelId() {
        return modelId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getSumCalorie() {
        return sumCalorie;
    }

    public String getSumCircle() {
        return sumCircle;
    }

    public String getSumDuration() {
        return sumDuration;
    }

    public String getSumMileage() {
        return sumMileage;
    }

    /**
     * Setters store the argument with no checks, so null, empty or non-numeric text is kept as
     * given.
     */
    public void setAvgCadence(String avgCadence) {
        this.avgCadence = avgCadence;
    }

    public void setAvgHeart(String avgHeart) {
        this.avgHeart = avgHeart;
    }

    public void setAvgSpeed(String avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setMaxCadence(String maxCadence) {
        this.maxCadence = maxCadence;
    }

    public void setMaxHeart(String maxHeart) {
        this.maxHeart = maxHeart;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMinCadence(String minCadence) {
        this.minCadence = minCadence;
    }

    public void setMinHeart(String minHeart) {
        this.minHeart = minHeart;
    }

    public void setMinSpeed(String minSpeed) {
        this.minSpeed = minSpeed;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setSumCalorie(String sumCalorie) {
        this.sumCalorie = sumCalorie;
    }

    public void setSumCircle(String sumCircle) {
        this.sumCircle = sumCircle;
    }

    public void setSumDuration(String sumDuration) {
        this.sumDuration = sumDuration;
    }

    public void setSumMileage(String sumMileage) {
        this.sumMileage = sumMileage;
    }
}
