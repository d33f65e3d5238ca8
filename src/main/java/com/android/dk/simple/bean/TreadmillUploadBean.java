/*
 * Carries one treadmill workout summary: model id, nickname and image URL, sport id and device
 * type, start and end times, totals for time, distance, calories and steps, speed, slope, heart
 * rate, pace and SPM extremes and averages, and target and completion values. It is filled either
 * by the all-argument constructor or by the empty constructor and setters, and it has no logic of
 * its own.
 */
package com.android.dk.simple.bean;

public class TreadmillUploadBean {
    private String modelId;
    private String nickname;
    private String imageUrl;
    private String sportID;
    /**
     * Time and step totals are int, while distance and calories are kept as String, so any numeric
     * formatting is up to the caller.
     */
    private int sumTime;
    private String sumDistance;
    private String sumKcal;
    private int sumStep;
    private String startTime;
    private String endTime;
    private String deviceType;
    /**
     * Speeds are String, while slope, heart, pace and SPM values are int.
     */
    private String maxSpeed;
    private String avgSpeed;
    private int maxSlope;
    private int maxHeart;
    private int avgPace;
    private int minPace;
    private int maxPace;
    private int minSPM;
    private int avgSPM;
    private int maxSPM;
    /**
     * target and complete are independent String values; nothing here checks one against the
     * other.
     */
    private String target;
    private String complete;

    /**
     * Sets all 23 fields, but the parameter order differs from the field order in the pace and SPM
     * groups: avgPace, maxPace, minPace, then avgSPM, minSPM, maxSPM. Callers must pass values in
     * that order, because swapping neighbours of the same type still compiles.
     */
    public TreadmillUploadBean(String modelId, String nickname, String imageUrl, String sportID, int sumTime, String sumDistance, String sumKcal, int sumStep, String startTime, String endTime, String deviceType, String maxSpeed, String avgSpeed, int maxSlope, int maxHeart, int avgPace, int maxPace, int minPace, int avgSPM, int minSPM, int maxSPM, String target, String complete) {
        this.modelId = modelId;
        this.nickname = nickname;
        this.imageUrl = imageUrl;
        this.sportID = sportID;
        this.sumTime = sumTime;
        this.sumDistance = sumDistance;
        this.sumKcal = sumKcal;
        this.sumStep = sumStep;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceType = deviceType;
        this.maxSpeed = maxSpeed;
        this.avgSpeed = avgSpeed;
        this.maxSlope = maxSlope;
        this.maxHeart = maxHeart;
        this.avgPace = avgPace;
        this.minPace = minPace;
        this.maxPace = maxPace;
        this.minSPM = minSPM;
        this.avgSPM = avgSPM;
        this.maxSPM = maxSPM;
        this.target = target;
        this.complete = complete;
    }
    /**
     * Leaves Strings null and ints 0 until the setters fill them.
     */
    public TreadmillUploadBean() {
    }

    public int getAvgPace() {
        return avgPace;
    }

    public int getAvgSPM() {
        return avgSPM;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public int getMaxHeart() {
        return maxHeart;
    }

    public int getMaxPace() {
        return maxPace;
    }

    public int getMaxSPM() {
        return maxSPM;
    }

    public int getMaxSlope() {
        return maxSlope;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public int getMinPace() {
        return minPace;
    }

    public int getMinSPM() {
        return minSPM;
    }

    public String getModelId() {
        return modelId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSportID() {
        return sportID;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getSumDistance() {
        return sumDistance;
    }

    public String getSumKcal() {
        return sumKcal;
    }

    public int getSumStep() {
        return sumStep;
    }

    public int getSumTime() {
        return sumTime;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Setters only store the value; no range or consistency check is made, for example that
     * minPace does not exceed maxPace.
     */
    public void setAvgPace(int avgPace) {
        this.avgPace = avgPace;
    }

    public void setAvgSPM(int avgSPM) {
        this.avgSPM = avgSPM;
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

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMaxHeart(int maxHeart) {
        this.maxHeart = maxHeart;
    }

    public void setMaxPace(int maxPace) {
        this.maxPace = maxPace;
    }

    public void setMaxSPM(int maxSPM) {
        this.maxSPM = maxSPM;
    }

    public void setMaxSlope(int maxSlope) {
        this.maxSlope = maxSlope;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMinPace(int minPace) {
        this.minPace = minPace;
    }

    public void setMinSPM(int minSPM) {
        this.minSPM = minSPM;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSportID(String sportID) {
        this.sportID = sportID;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setSumDistance(String sumDistance) {
        this.sumDistance = sumDistance;
    }

    public void setSumKcal(String sumKcal) {
        this.sumKcal = sumKcal;
    }

    public void setSumStep(int sumStep) {
        this.sumStep = sumStep;
    }

    public void setSumTime(int sumTime) {
        this.sumTime = sumTime;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
