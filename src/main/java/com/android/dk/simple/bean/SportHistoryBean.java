/*
 * Holds only string constants, each equal to its own name, covering account, device type,
 * duration, speed, mileage, calorie, start and end time, day, cadence, circle count and a detail
 * record URL; with no instance fields, only these static names carry meaning.
 */
package com.android.dk.simple.bean;

public class SportHistoryBean {

    public static final String accountId = "accountId";
    public static final String deviceType = "deviceType";
    public static final String sumDuration = "sumDuration";
    public static final String avgSpeed = "avgSpeed";
    public static final String sumMileage = "sumMileage";
    public static final String sumCalorie = "sumCalorie";
    public static final String startTime = "startTime";
    public static final String endTime = "endTime";
    public static final String day = "day";
    public static final String avgCadence = "avgCadence";
    public static final String sumCircle = "sumCircle";
    public static final String  detailRecordUrl= "detailRecordUrl";

}
