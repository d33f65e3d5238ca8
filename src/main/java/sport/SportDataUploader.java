/*
 * Computes calorie and mileage coefficients for a finished workout, builds a parameter JSON
 * string, and sends a workout record to the motion-data endpoint on a background thread. Both
 * upload methods build the same record from a DetailSportBean and differ only in where the
 * record-data text comes from. A PUT is made only by a call with upload=true that wins
 * tryStartUpload. Every other outcome, including a null result, a nonzero rCode or any exception,
 * stores the record's JSON through SettingsStore. retryPendingUpload later sends that stored
 * record and clears it on success, and a successful upload also stores a share payload built from
 * the bean.
 */
package sport;

import com.android.dk.simple.DeviceCatalog;
import com.android.dk.simple.bean.DetailSportBean;

import app.net.ApiClient;
import app.net.ApiUrls;

import app.database.SettingsStore;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.DateUtils;
import app.util.EmptyLogger;
import app.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

public class SportDataUploader {

    /**
     * Shared by both upload methods. It is set before the PUT and set back to false once the PUT
     * returns or fails. While it is true, a call with upload=true stores the record instead of
     * sending it.
     */
    static volatile boolean uploading;

    /**
     * Checks and sets the flag in one step under the class lock. Of two threads arriving together,
     * only one gets true and sends; the other stores its record.
     */
    private static synchronized boolean tryStartUpload() {
        if (uploading) {
            return false;
        }
        uploading = true;
        return true;
    }

    /**
     * 构建健身训练json字符串
     *
     * @param calorieParam 千卡换算系数
     * @param sumMileage   路程
     */
    public static String buildParamJson(double calorieParam, double sumMileage, int averageHeart, int averagePull, int averageForce) {
        // The four fixed keys are written first. Heart, pull and force are left out when their
        // average is 0, so a reader finds them only for nonzero values.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 1);
            jsonObject.put("time", 0);
            jsonObject.put("freq", 1);
            jsonObject.put("count", 2);
            if (averageHeart != 0) {
                jsonObject.put("heart", averageHeart);
            }
            if (averagePull != 0) {
                jsonObject.put("pull", averagePull);
            }
            if (averageForce != 0) {
                jsonObject.put("force", averageForce);
            }
            // org.json rejects NaN or infinite doubles, so a non-finite sumMileage throws here and
            // neither length_param nor kcal_param is written.
            jsonObject.put("length_param", sumMileage);
            jsonObject.put("kcal_param", calorieParam);
        } catch (JSONException e) {
            // On a JSONException, the keys put so far are kept and the partial object is still
            // returned as a string.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 计算千卡换算系数（卡路里），EquipType,设备类型，criticalM,临界值，因为只给完成的十分之几的系数
     *
     * @param sumDistance             完成里程m或者次数
     * @param equipType               每种设备的
     * @param fixedCalorieConvertCoff 固定千卡换算系数
     */
    public static double calcCalorie(int sumDistance, String equipType, double fixedCalorieConvertCoff) {
        // oneTenth is the width of each tenth band and criticalM is the offset added before the
        // bands. Each equipType branch sets both values, except type 9, which keeps the starting
        // oneTenth of 10. A null equipType throws a NullPointerException at the first equals.
        int oneTenth = 10;
        int criticalM;
        if (equipType.equals("4")) {
            oneTenth = 2;
            criticalM = 10;
        } else if (equipType.equals("2")) {
            oneTenth = 9;
            criticalM = 60;
        } else if (equipType.equals("7") || equipType.equals("6")) {
            oneTenth = 5;
            criticalM = 50;
        } else if (equipType.equals("3")) {
            oneTenth = 8;
            criticalM = 80;
        } else if (equipType.equals("8")) {
            oneTenth = 2;
            criticalM = 20;
        } else if (equipType.equals("9")) {
            criticalM = 80;
        } else if (equipType.equals("10")) {
            oneTenth = 7;
            criticalM = 80;
        } else if (equipType.equals("11")
                || equipType.equals("12")
                || equipType.equals("15")
                || equipType.equals("14")
                || equipType.equals("16")
                || equipType.equals("13")) {
            oneTenth = 2;
            criticalM = 20;
        } else {
            oneTenth = 5;
            criticalM = 30;
        }
        DebugLog.log("wqwq 22222  " + oneTenth + "   " + criticalM + "   " + equipType);
        // The bands run (0, c+w] for 0.1, then one band of width w for each further tenth up to
        // 0.9, and anything above c+9w earns the full coefficient. Example for type 3 (w=8, c=80):
        // the bands are (0,88] for 0.1, (88,96] for 0.2 and (96,104] for 0.3, so sumDistance 100
        // returns coefficient times 0.3.
        if (sumDistance > 0 && sumDistance <= criticalM + oneTenth * 1) {
            return fixedCalorieConvertCoff * 0.1;
        } else if (sumDistance > criticalM + oneTenth * 1 && sumDistance <= criticalM + oneTenth * 2) {
            return fixedCalorieConvertCoff * 0.2;
        } else if (sumDistance > criticalM + oneTenth * 2 && sumDistance <= criticalM + oneTenth * 3) {
            return fixedCalorieConvertCoff * 0.3;
        } else if (sumDistance > criticalM + oneTenth * 3 && sumDistance <= criticalM + oneTenth * 4) {
            return fixedCalorieConvertCoff * 0.4;
        } else if (sumDistance > criticalM + oneTenth * 4 && sumDistance <= criticalM + oneTenth * 5) {
            return fixedCalorieConvertCoff * 0.5;
        } else if (sumDistance > criticalM + oneTenth * 5 && sumDistance <= criticalM + oneTenth * 6) {
            return fixedCalorieConvertCoff * 0.6;
        } else if (sumDistance > criticalM + oneTenth * 6 && sumDistance <= criticalM + oneTenth * 7) {
            return fixedCalorieConvertCoff * 0.7;
        } else if (sumDistance > criticalM + oneTenth * 7 && sumDistance <= criticalM + oneTenth * 8) {
            return fixedCalorieConvertCoff * 0.8;
        } else if (sumDistance > criticalM + oneTenth * 8 && sumDistance <= criticalM + oneTenth * 9) {
            return fixedCalorieConvertCoff * 0.9;
        } else if (sumDistance > criticalM + oneTenth * 9) {
            return fixedCalorieConvertCoff * 1;
        }
        // Reached only when sumDistance is 0 or negative, since every positive value falls into
        // one of the bands above.
        return 0;
    }

    /**
     * 计算千卡换算系数（卡路里），EquipType,设备类型，criticalM,临界值，因为只给完成的十分之几的系数
     *
     * @param sumMileage              完成里程m或者次数
     * @param equipType               每种设备的
     * @param fixedCalorieConvertCoff 固定千卡换算系数
     */

    public static double calcMileage(int sumMileage, String equipType, double fixedCalorieConvertCoff){
        // criticalM is the width of each tenth band: 180 by default, 540 for type 2 and 360 for
        // the listed types. Unlike calcCalorie, there is no offset before the first band.
        int criticalM = 180;

        if (equipType.equals("2")){
            criticalM = 540;
        }
        else if (equipType.equals("3")
                || equipType.equals("4")
                || equipType.equals("6")
                || equipType.equals("7")
                || equipType.equals("10")){
            criticalM = 360;
        }

        // Example with criticalM 360 and sumMileage 1000: the bands are (0,360], (360,720] and
        // (720,1080], and 1000 falls in the third, so the result is coefficient times 0.3. Values
        // above 9 × criticalM, here 3240, earn the full coefficient.
        if (sumMileage > 0 && sumMileage <= criticalM*1) {
            return fixedCalorieConvertCoff * 0.1;
        } else if (sumMileage > criticalM*1 && sumMileage <= criticalM*2) {
            return fixedCalorieConvertCoff * 0.2;
        } else if (sumMileage> criticalM*2 && sumMileage <= criticalM*3) {
            return fixedCalorieConvertCoff * 0.3;
        } else if (sumMileage > criticalM*3 && sumMileage <= criticalM*4) {
            return fixedCalorieConvertCoff * 0.4;
        } else if (sumMileage> criticalM*4 && sumMileage <= criticalM*5) {
            return fixedCalorieConvertCoff * 0.5;
        } else if (sumMileage > criticalM*5 && sumMileage <= criticalM*6) {
            return fixedCalorieConvertCoff * 0.6;
        } else if (sumMileage > criticalM*6 && sumMileage <= criticalM*7) {
            return fixedCalorieConvertCoff * 0.7;
        } else if (sumMileage > criticalM*7 && sumMileage <= criticalM*8) {
            return fixedCalorieConvertCoff * 0.8;
        } else if (sumMileage > criticalM*8 && sumMileage <= criticalM*9) {
            return fixedCalorieConvertCoff * 0.9;
        } else if (sumMileage > criticalM*9) {
            return fixedCalorieConvertCoff * 1;
        }
        // Reached only for a sumMileage of 0 or less.
        return 0;
    }

    /**
     * 上传记录到服务器
     */
    public static void uploadSportRecord(final DetailSportBean bean, final boolean upload) {
        // Each call starts its own thread, so the method returns at once and two calls may finish
        // in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Account id, nickname and avatar URL are read when the thread runs, not when
                    // the method is called.
                    jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
                    jsonObject.put("plat", bean.getPlat());
                    jsonObject.put("equipType", bean.getEquipType());
                    jsonObject.put("deviceName", bean.getDeviceName());
                    jsonObject.put("motionCount", bean.getMotionCount());
                    jsonObject.put("averageSpeed", bean.getAverageSpeed());
                    jsonObject.put("sumDuration", bean.getSumDuration());
                    jsonObject.put("averageFrequency", bean.getAverageFrequency());
                    jsonObject.put("maxFrequency", bean.getMaxFrequency());

                    String recordDataFileUri = bean.getRecordDataFileUri();
                    // A non-empty record text is sent as the bean's head, a newline, then the
                    // text. A null value throws here, and the catch stores the record built so
                    // far.
                    if (recordDataFileUri.equals("")) {
                        jsonObject.put("recordDataFileUri", "");
                    } else {
                        jsonObject.put("recordDataFileUri", bean.getHead() + "\n" + recordDataFileUri);
                    }

                    jsonObject.put("averageHeart", bean.getAverageHeart());
                    jsonObject.put("maxHeart", bean.getMaxHeart());
                    jsonObject.put("heartParam", bean.getHeartParam());
                    jsonObject.put("sumMileage", bean.getSumMileage());
                    jsonObject.put("sumCalorie", bean.getSumCalorie());
                    jsonObject.put("trainPressure", bean.getTrainPressure());
                    jsonObject.put("trainGrade", bean.getTrainGrade());
                    jsonObject.put("sportLevel", bean.getSportLevel());

                    jsonObject.put("averagePull", bean.getAveragePull());
                    jsonObject.put("maxpull", bean.getMaxpull());

                    jsonObject.put("startDate", bean.getStartDate());
                    jsonObject.put("endDate", bean.getEndDate());

                    jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
                    jsonObject.put("imgUrl", AvatarUtils.getAvatarUrl());

                    // With upload=false, nothing is sent and the record is only stored.
                    if (upload) {
                        // When another upload holds the flag, this record is stored instead of
                        // sent.
                        if (tryStartUpload()) {
                            // Logs the previously stored record before this send replaces or
                            // clears it.
                            DebugLog.log("#####3333上传  " + SettingsStore.getInstance().getDetailSportData());
                            String result;
                            try {
                                result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jsonObject);
                            } finally {
                                // Released after every send, so a failed one does not block the next.
                                uploading = false;
                            }
                            DebugLog.log("#######  记录上传返回  " + result);
                            // A null result counts as a failure, and the record is stored for
                            // retryPendingUpload.
                            if (result != null) {
                                // A response that is not a JSON object throws here, and the catch
                                // block stores the record.
                                JSONObject obj = new JSONObject(result);
                                // optInt returns 0 when rCode is missing or not a number, so such
                                // a response also counts as success. optString likewise gives an
                                // empty url.
                                if (obj.optInt("rCode") == 0) {
                                    String url = obj.optString("url");
                                    // Clearing the stored record leaves retryPendingUpload nothing
                                    // to resend.
                                    SettingsStore.getInstance().setDetailSportData("");

                                    JSONObject sharePayload = new JSONObject();
                                    uploading = false;

                                    boolean oneKeySend;
                                    String mileagePart = "";
                                    // Only types 6, 7, 2 and 3 get a mileage clause, with
                                    // sumMileage in two decimals. For other types the part stays
                                    // empty.
                                    if (bean.getEquipType().equals("6")
                                            || bean.getEquipType().equals("7")
                                            || bean.getEquipType().equals("2")
                                            || bean.getEquipType().equals("3")) {
                                        mileagePart = "运动里程达" + AppUtils.twoDecimalFormat.format(bean.getSumMileage()) + "公里，";
                                    }
                                    // The share text joins the device name and unit from
                                    // DeviceCatalog, the motion count, the optional mileage
                                    // clause, the duration from DateUtils and the calories in one
                                    // decimal.
                                    String msg = "我正在使用【" + DeviceCatalog.getDeviceName(bean.getEquipType()) + "】：" + "本次运动了" + bean.getMotionCount() + DeviceCatalog.getUnit(bean.getEquipType()) + "，"
                                            + mileagePart + "用时" + DateUtils.formatDurationChinese(bean.getSumDuration()) + "，总共消耗了"
                                            + AppUtils.oneDecimalFormat.format(Double.valueOf(bean.getSumCalorie())) + "大卡";

                                    // The threshold for oneKeySend is 100 motions for types 4, 8,
                                    // 11 and 12, and 500 otherwise. For example, a count of 300
                                    // sets it true for type 4 but false for type 2.
                                    if (bean.getEquipType().equals("4")
                                            ||bean.getEquipType().equals("8")
                                            || bean.getEquipType().equals("11")
                                            || bean.getEquipType().equals("12")) {
                                        oneKeySend = bean.getMotionCount() >= 100;
                                    } else {
                                        oneKeySend = bean.getMotionCount() >= 500;
                                    }

                                    sharePayload.put("title", "运动详情");
                                    sharePayload.put("content", msg);
                                    sharePayload.put("oneKeySend", oneKeySend);
                                    sharePayload.put("url", url);
                                    DebugLog.log("FFFFFFFFFFFFF213  000    " + sharePayload.toString());
                                    // The payload is stored as a JSON string with title, content,
                                    // oneKeySend and url.
                                    SettingsStore.getInstance().setLastSportDetailWebUrl(sharePayload.toString());
                                } else {
                                    // A nonzero rCode means the server did not accept the record,
                                    // so it is kept for a retry.
                                    SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                                }
                            } else {
                                SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                            }
                        } else {
                            // Reached when tryStartUpload returned false.
                            SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                        }
                    } else {
                        DebugLog.log("  #####333未上传  " + SettingsStore.getInstance().getDetailSportData());
                        SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                    }
                } catch (Exception e) {
                    // Any exception stores the JSON built so far. If the exception came partway
                    // through building, later keys are missing from the stored record.
                    SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                }
            }
        }).start();
    }

    /**
     * 上传记录到服务器
     */
    public static void uploadSportRecordFiles(final DetailSportBean bean, final boolean upload, final boolean isGetData, final ArrayList<String> files) {
        // Follows the same path as uploadSportRecord. Here the record-data text is assembled from
        // files instead of being read from the bean.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
                    jsonObject.put("plat", bean.getPlat());
                    jsonObject.put("equipType", bean.getEquipType());
                    jsonObject.put("deviceName", bean.getDeviceName());
                    jsonObject.put("motionCount", bean.getMotionCount());
                    jsonObject.put("averageSpeed", bean.getAverageSpeed());
                    jsonObject.put("sumDuration", bean.getSumDuration());
                    jsonObject.put("averageFrequency", bean.getAverageFrequency());
                    jsonObject.put("maxFrequency", bean.getMaxFrequency());

                    EmptyLogger.log("  开始1111111 ");
                    String recordData = "";
                    // With isGetData, the entries are joined by newlines with none trailing; for
                    // example, ["a","b"] becomes "a\nb". An empty list leaves recordData empty,
                    // and a null list throws into the catch, which stores the record.
                    if (isGetData) {
                        DebugLog.log("@@@@@@ RRRRR     " + upload + "   111111");
                        for (int k = 0; k < files.size(); k++) {
                            if (k == files.size() - 1) {
                                recordData = recordData + files.get(k);
                            } else {
                                recordData = recordData + files.get(k) + "\n";
                            }
                        }
                        DebugLog.log("@@@@@@ RRRRR     " + upload + "   222222");
                    } else {
                        // 每项去掉最后一个字段
                        DebugLog.log("@@@@@@ RRRRR     " + upload + "    333333");
                        // Each entry loses its last field first, so "a,b,c" becomes "a,b". An
                        // entry without a comma throws, and the catch block then stores the
                        // record.
                        for (int k = 0; k < files.size(); k++) {
                            String tp = files.get(k);
                            if (k == files.size() - 1) {
                                recordData = recordData + tp.substring(0, tp.lastIndexOf(','));
                            } else {
                                recordData = recordData + tp.substring(0, tp.lastIndexOf(',')) + "\n";
                            }
                        }
                        DebugLog.log("@@@@@@ RRRRR     " + upload + "   444444");
                    }
                    EmptyLogger.log("  开始2222222 ");
                    // Same rule as in uploadSportRecord: empty text is sent as "", otherwise the
                    // head and a newline are put in front.
                    if (recordData.equals("")) {
                        jsonObject.put("recordDataFileUri", "");
                    } else {
                        jsonObject.put("recordDataFileUri", bean.getHead() + "\n" + recordData);
                    }
                    EmptyLogger.log("  开始33333   " + upload);
                    jsonObject.put("averageHeart", bean.getAverageHeart());
                    jsonObject.put("maxHeart", bean.getMaxHeart());
                    jsonObject.put("heartParam", bean.getHeartParam());
                    jsonObject.put("sumMileage", bean.getSumMileage());
                    jsonObject.put("sumCalorie", bean.getSumCalorie());
                    jsonObject.put("trainPressure", bean.getTrainPressure());
                    jsonObject.put("trainGrade", bean.getTrainGrade());
                    jsonObject.put("sportLevel", bean.getSportLevel());

                    jsonObject.put("averagePull", bean.getAveragePull());
                    jsonObject.put("maxpull", bean.getMaxpull());

                    jsonObject.put("startDate", bean.getStartDate());
                    jsonObject.put("endDate", bean.getEndDate());

                    jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
                    jsonObject.put("imgUrl", AvatarUtils.getAvatarUrl());

                    if (upload) {
                        EmptyLogger.log(uploading + "  开始777777   " + upload);
                        // The same shared gate as uploadSportRecord, so a send from either method
                        // blocks the other until its PUT returns or fails.
                        if (tryStartUpload()) {
                            DebugLog.log("@@@@@@ RRRRR  #####3333上传  " + SettingsStore.getInstance().getDetailSportData());
                            String result;
                            try {
                                result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jsonObject);
                            } finally {
                                // Released after every send, so a failed one does not block the next.
                                uploading = false;
                            }
                            DebugLog.log("@@@@@@ RRRRR  #######  记录上传返回  " + result);
                            // A null result, a nonzero rCode or an unparsable response all end
                            // with the record stored for retryPendingUpload.
                            if (result != null) {
                                JSONObject obj = new JSONObject(result);
                                // The success handling here matches uploadSportRecord: clear the
                                // stored record and store the share payload.
                                if (obj.optInt("rCode") == 0) {
                                    EmptyLogger.log(uploading + "  开始888888   " + upload);
                                    String url = obj.optString("url");
                                    SettingsStore.getInstance().setDetailSportData("");

                                    JSONObject sharePayload = new JSONObject();
                                    uploading = false;

                                    boolean oneKeySend;
                                    String mileagePart = "";
                                    if (bean.getEquipType().equals("6")
                                            || bean.getEquipType().equals("7")
                                            || bean.getEquipType().equals("2")
                                            || bean.getEquipType().equals("3")) {
                                        mileagePart = "运动里程达" + AppUtils.twoDecimalFormat.format(bean.getSumMileage()) + "公里，";
                                    }
                                    String msg = "我正在使用【" + DeviceCatalog.getDeviceName(bean.getEquipType()) + "】：" + "本次运动了" + bean.getMotionCount() + DeviceCatalog.getUnit(bean.getEquipType()) + "，"
                                            + mileagePart + "用时" + DateUtils.formatDurationChinese(bean.getSumDuration()) + "，总共消耗了"
                                            + AppUtils.oneDecimalFormat.format(Double.valueOf(bean.getSumCalorie())) + "大卡";

                                    // Same oneKeySend thresholds as uploadSportRecord: 100 motions
                                    // for types 4, 8, 11 and 12, and 500 for all others.
                                    if (bean.getEquipType().equals("4")
                                            ||bean.getEquipType().equals("8")
                                            || bean.getEquipType().equals("11")
                                            || bean.getEquipType().equals("12")) {
                                        oneKeySend = bean.getMotionCount() >= 100;
                                    } else {
                                        oneKeySend = bean.getMotionCount() >= 500;
                                    }

                                    sharePayload.put("title", "运动详情");
                                    sharePayload.put("content", msg);
                                    sharePayload.put("oneKeySend", oneKeySend);
                                    sharePayload.put("url", url);
                                    DebugLog.log("FFFFFFFFFFFFF213  000    " + sharePayload.toString());
                                    SettingsStore.getInstance().setLastSportDetailWebUrl(sharePayload.toString());
                                } else {
                                    EmptyLogger.log(uploading + "  开始9999999   " + upload);
                                    SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                                }
                            } else {
                                SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                            }
                        } else {
                            // Another upload holds the flag, so this record is stored instead of
                            // sent.
                            SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                        }
                    } else {
                        DebugLog.log("@@@@@@ RRRRR    #####333未上传  " + SettingsStore.getInstance().getDetailSportData());
                        // With upload=false, the record is only stored and nothing is sent.
                        SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                        DebugLog.log("@@@@@@ RRRRR     " + upload + "   555555");
                    }
                } catch (Exception e) {
                    // Any exception, including a missing comma in an entry, stores the JSON built
                    // so far.
                    SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                }
            }
        }).start();
    }

    /** Held by a retry, so two quick resumes do not both send the stored record. */
    private static final Object retryLock = new Object();

    /**
     * 再次上传（即上次上传失败）
     */
    public static void retryPendingUpload() {
        // Runs on its own thread and does not read or set the uploading flag. Only retryLock
        // orders retries among themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (retryLock) {
                    try {
                        // Sends whatever record was stored last. If the stored text is not a JSON
                        // object, parsing throws, nothing is sent and the text stays stored.
                        JSONObject jsonObject = new JSONObject(SettingsStore.getInstance().getDetailSportData());
                        // An IOException from the PUT is caught below and leaves the stored record
                        // in place for a later retry.
                        String result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jsonObject);
                        DebugLog.log("@@@@@@@@@   " + result);
                        DebugLog.log("@@@@@@@@@3333333   " + jsonObject);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Only rCode 0, including a missing rCode read as 0, clears the stored
                            // record. Any other reply keeps it for the next retry.
                            if (obj.optInt("rCode") == 0) {
                                SettingsStore.getInstance().setDetailSportData("");
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
