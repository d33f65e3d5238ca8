package com.android.dk.simple;

/**
 * Maps a device-type code string to a display name, a counting unit and a Bluetooth device name,
 * each through an if-else chain of exact string matches. A code that matches no branch falls back
 * to a default: the first name literal, the unit "圈", or an empty Bluetooth name. Each method
 * calls type.equals, so type must not be null.
 */
public class DeviceCatalog {

    public static String getDeviceName(String type){

        // This is the default for any unmatched code, including "2", which only getBleName lists,
        // and codes such as "5" that no method lists.
        String name="动感单车";
        // Matching is exact, so "03" or " 3" fall through to the default.
        if (type.equals("4")) {
            name="划船机";
        }else if (type.equals("3")) {
            name="跑步机";
        }else if (type.equals("6")) {
            name="踏步机";
        }else if (type.equals("7")) {
            name="椭圆机";
        }else if (type.equals("8")) {
            name="健腹机";
        }else if (type.equals("9")) {
            name="跳绳";
        }else if (type.equals("10")) {
            name="呼啦圈";
        }else if (type.equals("11")) {
            name="健腹轮";
        }else if (type.equals("12")) {
            name="蹦床";
        }else if (type.equals("15")) {
            name="拉伸器";
        }else if (type.equals("14")) {
            name="甩脂机";
        }else if (type.equals("16")) {
            name="滑雪机";
        }else if (type.equals("13")) {
            name="扭腰机";
        }
        return name;
    }

    public static String getUnit(String type){

        // For example, "3" and "6" both give "步", while "7" sets the same value as the default.
        String unit="圈";

        if (type.equals("4")) {
            unit="桨";
        }else if (type.equals("3")||type.equals("6")) {
            unit="步";
        }else if (type.equals("7")) {
            unit="圈";
        }else if (type.equals("8")) {
            unit="个";
        }else if (type.equals("9")) {
            unit="个";
        }else if (type.equals("10")) {
            unit="个";
        }else if (type.equals("11")) {
            unit="个";
        }else if (type.equals("12")) {
            unit="个";
        }else if (type.equals("15")) {
            unit="个";
        }else if (type.equals("14")) {
            unit="个";
        }else if (type.equals("16")) {
            unit="个";
        }else if (type.equals("13")) {
            unit="个";
        }
        return unit;
    }

    public static String getBleName(String type){

        // An empty result means the code has no Bluetooth name; getBleName("5") returns "".
        String unit="";

        if (type.equals("2")) {
            unit="ble";
        }else if (type.equals("3")) {
            unit="mec-treadmill-ble";
        }else if (type.equals("4")) {
            unit="boat-ble";
        }else if (type.equals("6")) {
            unit="step-ble";
        }else if (type.equals("7")) {
            unit="ellipticalb-ble";
        }else if (type.equals("8")) {
            unit="abdominal-ble";
        }else if (type.equals("9")) {
            unit="rope-ble";
        }else if (type.equals("10")) {
            unit="hula-ble";
        }else if (type.equals("11")) {
            unit="jianfulun";
        }else if (type.equals("12")) {
            unit="bengchuang";
        }else if (type.equals("15")) {
            unit="lahsneqi";
        }else if (type.equals("14")) {
            unit="shuaizhiji";
        }else if (type.equals("16")) {
            unit="huaxueji";
        }else if (type.equals("13")) {
            unit="niuyaopan";
        }
        return unit;
    }
}
