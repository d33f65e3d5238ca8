/*
 * Keeps the app's settings as key-value pairs in one private SharedPreferences file. A single
 * instance holds them: init creates it and getInstance hands it out. Each getter reads one key and
 * returns a fixed default when the key is unset. Each setter writes its key and commits at once,
 * so the value is on disk when the call returns. The sport order is the only derived value:
 * getSportSort checks the stored JSON array against a default list built from localized strings
 * and rewrites it when they disagree. The server address lives in a second file, which clearAll
 * does not touch.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;

public class SettingsStore
{
    /**
     * Created once by init and null until then; getInstance turns that null into an exception.
     */
    private static SettingsStore instance;
    /**
     * One editor shared by the setters. Each setter puts one key and commits it, so no edits wait
     * in the editor between calls.
     */
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;
    /**
     * Set from DKApplication.getInstance. It is also used to open the second preferences file that
     * holds the server address.
     */
    private static Context context;

    /**
     * Private so that only init builds it. It reads the application instance, so that instance
     * must exist before init runs.
     */
    private SettingsStore ()
    {
        context = DKApplication.getInstance ();
        prefs = context.getSharedPreferences ("com.android.dk.simple.share", Context.MODE_PRIVATE);
        editor = prefs.edit ();
    }

    /**
     * Throws instead of creating lazily, so init has to be called first. After that it returns the
     * same object on every call.
     */
    public static SettingsStore getInstance ()
    {
        if (instance == null)
            throw new RuntimeException ("please init first!");

        return instance;
    }

    /**
     * Synchronized so that two threads calling init at once still create a single instance; every
     * later call does nothing.
     */
    public static synchronized void init ()
    {
        if (instance == null)
        {
            instance = new SettingsStore ();
        }
    }

    /**
     * A setter's key must match its getter's key character for character, since getDetailSportData
     * reads "DetailSportData". A mismatch makes the getter silently return its default.
     */
    public void setDetailSportData (String status)
    {
        editor.putString ("DetailSportData", status).commit ();
    }

    public boolean isStart ()
    {
        // Unset reads as false. It is written by setIsStart under the same lowercase key
        // "isStart".
        return prefs.getBoolean ("isStart", false);
    }

    public void setEllipticableBleAdress (String status)
    {
        editor.putString ("EllipticableBleAdress", status).commit ();
    }

    /**
     * The address getters return "" when nothing has been saved, so callers can test for an empty
     * string to see that no device is stored.
     */
    public String getJianfulunBLEAdress ()
    {
        return prefs.getString ("JianfulunBLEAdress", "");
    }

    public void setEllipticableBleType (String status)
    {
        editor.putString ("EllipticableBleType", status).commit ();
    }

    /**
     * The count and time getters here default to 1 when nothing is stored, not 0.
     */
    public int getJianfulunCount ()
    {
        return prefs.getInt ("JianfulunCount", 1);
    }

    public void setFloatBallStatus (boolean status)
    {
        editor.putBoolean ("FloatBallStatus", status).commit ();
    }

    public int getJianfulunTime ()
    {
        return prefs.getInt ("JianfulunTime", 1);
    }

    public void setGuidePage (boolean status)
    {
        editor.putBoolean ("GuidePage", status).commit ();
    }

    public String getLashenqiBLEAdress ()
    {
        return prefs.getString ("LashenqiBLEAdress", "");
    }

    public void setHeartBleAdress (String status)
    {
        editor.putString ("HeartBleAdress", status).commit ();
    }

    public String getLastSportDetailWebUrl ()
    {
        return prefs.getString ("LastSportDetailWebUrl", "");
    }

    public void setHuaxuejiBLEAdress (String status)
    {
        editor.putString ("HuaxuejiBLEAdress", status).commit ();
    }

    public String getLiveTipTime ()
    {
        return prefs.getString ("LiveTipTime", "");
    }


    public void setHulaBLEAdress (String status)
    {
        editor.putString ("HulaBLEAdress", status).commit ();
    }

    /**
     * Defaults to 0, as getPage does. The two use separate keys, "MainPage" and "page", and never
     * share a value.
     */
    public int getMainPage ()
    {
        return prefs.getInt ("MainPage", 0);
    }

    public void setHulaCount (int status)
    {
        editor.putInt ("HulaCount", status).commit ();
    }

    public String getNiuyaopanBLEAdress ()
    {
        return prefs.getString ("NiuyaopanBLEAdress", "");
    }

    public void setHulaTime (int status)
    {
        editor.putInt ("HulaTime", status).commit ();
    }

    public int getNiuyaopanCount ()
    {
        return prefs.getInt ("NiuyaopanCount", 1);
    }

    public void setIsStart (boolean status)
    {
        editor.putBoolean ("isStart", status).commit ();
    }

    public int getNiuyaopanTime ()
    {
        return prefs.getInt ("NiuyaopanTime", 1);
    }

    public void setJianfulunBLEAdress (String status)
    {
        editor.putString ("JianfulunBLEAdress", status).commit ();
    }

    public int getPage ()
    {
        return prefs.getInt ("page", 0);
    }

    public void setJianfulunCount (int status)
    {
        editor.putInt ("JianfulunCount", status).commit ();
    }

    /**
     * Stored as a string. Unset reads as "0" rather than "", so the value can be parsed as a
     * number even before anything is saved.
     */
    public String getPlankMaxRecord ()
    {
        return prefs.getString ("PlankMaxRecord", "0");
    }

    public void setJianfulunTime (int status)
    {
        editor.putInt ("JianfulunTime", status).commit ();
    }

    public String getRopeBLEAdress ()
    {
        return prefs.getString ("RopeBLEAdress", "");
    }

    public void setLashenqiBLEAdress (String status)
    {
        editor.putString ("LashenqiBLEAdress", status).commit ();
    }

    public int getRopeBackground ()
    {
        return prefs.getInt ("RopeBackground", 0);
    }

    public void setLastSportDetailWebUrl (String status)
    {
        editor.putString ("LastSportDetailWebUrl", status).commit ();
    }

    public int getRopeCount ()
    {
        return prefs.getInt ("RopeCount", 1);
    }

    public void setLiveTipTime (String status)
    {
        editor.putString ("LiveTipTime", status).commit ();
    }

    /**
     * Unset reads as 200 until setRopeDayTarget writes a value.
     */
    public int getRopeDayTarget ()
    {
        return prefs.getInt ("RopeDayTarget", 200);
    }

    public void setMainPage (int status)
    {
        editor.putInt ("MainPage", status).commit ();
    }

    /**
     * The rope music and rope speech flags both default to true, so both read as on until they are
     * set to false.
     */
    public boolean isRopeMusicStatus ()
    {
        return prefs.getBoolean ("RopeMusicStatus", true);
    }

    public void setNiuyaopanBLEAdress (String status)
    {
        editor.putString ("NiuyaopanBLEAdress", status).commit ();
    }

    public int getRopeSpeakInterval ()
    {
        // Unset reads as 30.
        return prefs.getInt ("RopeSpeakInterval", 30);
    }

    public void setNiuyaopanCount (int status)
    {
        editor.putInt ("NiuyaopanCount", status).commit ();
    }

    public boolean isRopeSpeakStatus ()
    {
        return prefs.getBoolean ("RopeSpeakStatus", true);
    }

    public void setNiuyaopanTime (int status)
    {
        editor.putInt ("NiuyaopanTime", status).commit ();
    }

    public int getRopeTime ()
    {
        return prefs.getInt ("RopeTime", 1);
    }

    public void setPage (int status)
    {
        editor.putInt ("page", status).commit ();
    }

    public int getSceneCircle ()
    {
        // Unset reads as 5.
        return prefs.getInt ("SceneCircle", 5);
    }

    public void setPlankMaxRecord (String status)
    {
        editor.putString ("PlankMaxRecord", status).commit ();
    }

    public String getSceneDegree ()
    {
        // The default is the localized the_way_of_road2 string, looked up on each call, so it
        // follows the current language while nothing is stored.
        return prefs.getString ("SceneDegree", DKApplication.getInstance ().getResources ().getString (R.string.the_way_of_road2));
    }

    public void setPassword (String status)
    {
        editor.putString ("password", status).commit ();
    }

    public boolean isShowAgreement ()
    {
        return prefs.getBoolean ("ShowAgreement", false);
    }

    public void setRopeBLEAdress (String status)
    {
        editor.putString ("RopeBLEAdress", status).commit ();
    }

    public boolean isShowHeartLevel ()
    {
        return prefs.getBoolean ("ShowHeartLevel", true);
    }

    public void setRopeBackground (int status)
    {
        editor.putInt ("RopeBackground", status).commit ();
    }

    /**
     * Builds the default sport order from 15 localized names in a fixed order and returns it as a
     * JSON array string. Each name comes from the resources at call time, so the result changes
     * with the app's language.
     */
    public String getDefaultSportSort ()
    {
        ArrayList<String> sportsList = new ArrayList<> ();
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.running));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.sport_jianfulun));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.sport_ropeskipping));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.sport_plank));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.sport_lashenqi));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.bicycler));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.boat));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.elliptical));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.crunches));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.the_spin_belly));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.dumbbell));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.boxing));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.sport_shuaizhiji));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.rower));
        sportsList.add (DKApplication.getInstance ().getResources ().getString (R.string.walk));
        // JSONArray.toString writes each name quoted and escaped. getSportSort searches for that
        // same form with JSONObject.quote.
        JSONArray jsonArray = new JSONArray ();
        for (String name : sportsList)
        {
            jsonArray.put (name);
        }

        return jsonArray.toString ();
    }

    public boolean isShowVRForBoat ()
    {
        return prefs.getBoolean ("ShowVRForBoat", false);
    }

    public void setRopeCount (int status)
    {
        editor.putInt ("RopeCount", status).commit ();
    }

    public String getAbdominalBLEAdress ()
    {
        return prefs.getString ("AbdominalBLEAdress", "");
    }

    public String getShuaizhijiBLEAdress ()
    {
        return prefs.getString ("ShuaizhijiBLEAdress", "");
    }

    public void setRopeDayTarget (int status)
    {
        editor.putInt ("RopeDayTarget", status).commit ();
    }

    /**
     * Unset reads as "", also right after clearAll.
     */
    public String getAccountId ()
    {
        return prefs.getString ("accountId", "");
    }

    public boolean isSpeakBroadcast ()
    {
        return prefs.getBoolean ("SpeakBroadcast", true);
    }

    public void setRopeMusicStatus (boolean status)
    {
        editor.putBoolean ("RopeMusicStatus", status).commit ();
    }

    public int getAdmin ()
    {
        return prefs.getInt ("Admin", 0);
    }

    public String getSportSort ()
    {
        // Computed on every call, so the comparison always uses the names of the current language.
        String defaults = getDefaultSportSort ();
        // With no stored order, the defaults themselves are parsed. They pass the check and are
        // returned without being written.
        String jsonStr = prefs.getString ("SportSort", defaults);
        try
        {
            JSONArray jsonArray = new JSONArray (jsonStr);
            // A stored order that doesn't list all 15 sports is replaced by the default one. So is
            // one with a name that the current language doesn't use, as the names are stored
            // localized and each sport's page is found by its name.
            boolean stale = false;
            for (int i = 0; i < jsonArray.length (); i++)
            {
                // Quoting the name makes the match cover a whole element. A stored "Run" becomes
                // "\"Run\"", which is not found inside "[\"Running\"]", so it counts as stale.
                stale |= !defaults.contains (JSONObject.quote (jsonArray.getString (i)));
            }
            // 15 is the number of names getDefaultSportSort adds. Adding a sport there means this
            // count has to change with it.
            if (jsonArray.length () != 15 || stale)
            {
                // Writes the defaults back, so the next call finds a valid order and skips the
                // rewrite.
                setSportSort (defaults);
                return defaults;
            }
        }
        catch (JSONException e)
        {
            // A stored value that does not parse as a JSON array is only logged. It falls through
            // and is returned unchanged, without being replaced.
            e.printStackTrace ();
        }

        return jsonStr;
    }

    public void setRopeSpeakInterval (int status)
    {
        editor.putInt ("RopeSpeakInterval", status).commit ();
    }

    public String getAppUpdateTtime ()
    {
        return prefs.getString ("appUpdateTtime", "");
    }

    public String getSportTarget ()
    {
        // Unset reads as "30#1#50", three numbers separated by '#'. setSportTarget stores whatever
        // string it gets, without checking that form.
        return prefs.getString ("SportTarget", "30#1#50");
    }

    public void setRopeSpeakStatus (boolean status)
    {
        editor.putBoolean ("RopeSpeakStatus", status).commit ();
    }

    public String getBleAdress ()
    {
        return prefs.getString ("BleAdress", "");
    }

    public String getStepperBleAdress ()
    {
        return prefs.getString ("StepperBleAdress", "");
    }

    public void setRopeTime (int status)
    {
        editor.putInt ("RopeTime", status).commit ();
    }

    public String getBengchuangBLEAdress ()
    {
        return prefs.getString ("BengchuangBLEAdress", "");
    }

    public String getThirdAccountID ()
    {
        return prefs.getString ("thirdAccountID", "");
    }

    public void setSceneCircle (int status)
    {
        editor.putInt ("SceneCircle", status).commit ();
    }

    public int getBengchuangCount ()
    {
        return prefs.getInt ("BengchuangCount", 1);
    }

    public String getTreadmillBleAdress ()
    {
        return prefs.getString ("TreadmillBleAdress", "");
    }

    public void setSceneDegree (String status)
    {
        editor.putString ("SceneDegree", status).commit ();
    }

    public int getBengchuangTime ()
    {
        return prefs.getInt ("BengchuangTime", 1);
    }

    public String getUserName ()
    {
        return prefs.getString ("userName", "");
    }

    public void setShowAgreement (boolean status)
    {
        editor.putBoolean ("ShowAgreement", status).commit ();
    }

    public String getBikeBLEType ()
    {
        return prefs.getString ("BikeBLEType", "");
    }

    public String getNickname ()
    {
        return prefs.getString ("nickname", "");
    }

    public void setShowHeartLevel (boolean status)
    {
        editor.putBoolean ("ShowHeartLevel", status).commit ();
    }

    public String getBoatBleAdress ()
    {
        return prefs.getString ("BoatBleAdress", "");
    }

    public void setShowVRForBoat (boolean status)
    {
        editor.putBoolean ("ShowVRForBoat", status).commit ();
    }

    public int getBoatNum ()
    {
        // Unset reads as -4.
        return prefs.getInt ("boatNum", -4);
    }


    /**
     * Removes every key in the main file through the shared editor. Afterwards each getter that
     * reads this file returns its default, for example isGuidePage reads true again.
     */
    public void clearAll ()
    {
        editor.clear ().commit ();
    }

    public void setShuaizhijiBLEAdress (String status)
    {
        editor.putString ("ShuaizhijiBLEAdress", status).commit ();
    }

    public String getBoxingBLEAdress ()
    {
        return prefs.getString ("BoxingBLEAdress", "");
    }

    /**
     * Logs the value before storing it under "gameLastLevel".
     */
    public void setGameLastLevel (String nickname)
    {
        DebugLog.log ("h555555  oopopop  " + nickname);
        editor.putString ("gameLastLevel", nickname).commit ();
    }

    public void setSpeakBroadcast (boolean status)
    {
        editor.putBoolean ("SpeakBroadcast", status).commit ();
    }

    public String getConnectWay ()
    {
        return prefs.getString ("ConnectWay", "");
    }

    public void setAbdominalBLEAdress (String status)
    {
        editor.putString ("AbdominalBLEAdress", status).commit ();
    }

    public void setSportSort (String status)
    {
        editor.putString ("SportSort", status).commit ();
    }

    /**
     * The rank's device types as a JSON array of names; the first picks the rank page's device.
     * Empty until stored.
     */
    public String getDeviceTypes ()
    {
        return prefs.getString ("DeviceTypes", "");
    }

    /**
     * The rope target in units of 50 jumps.
     */
    public int getRopeSpeedUnit ()
    {
        return prefs.getInt ("RopeSpeedUnit", 50);
    }

    public void setNeedLogin (boolean status)
    {
        editor.putBoolean ("NeedLogin", status).commit ();
    }

    /**
     * "http://host:port" of a server that takes every request of the app in place of the hosts
     * the code names. Empty (the default) keeps those hosts. It is kept apart from the account's
     * settings, so log-out and account deletion (clearAll) leave it.
     */
    public String getServerAddress ()
    {
        // Opens the second file by name on each call. setServerAddress must use the same file name
        // and key, or this returns "".
        return context.getSharedPreferences ("com.android.dk.simple.server", Context.MODE_PRIVATE).getString ("ServerAddress", "");
    }

    public void setServerAddress (String address)
    {
        // Uses its own editor on the second file, not the shared one, so this commit writes only
        // this key.
        context.getSharedPreferences ("com.android.dk.simple.server", Context.MODE_PRIVATE).edit ().putString ("ServerAddress", address).commit ();
    }

    public String getDetailSportData ()
    {
        return prefs.getString ("DetailSportData", "");
    }

    public void setAccountId (String accountId)
    {
        editor.putString ("accountId", accountId).commit ();
    }


    public void setSportTarget (String target)
    {
        editor.putString ("SportTarget", target).commit ();
    }


    public String getEleTreadmillBleAdress ()
    {
        return prefs.getString ("EleTreadmillBleAdress", "");
    }

    public void setAdmin (int status)
    {
        editor.putInt ("Admin", status).commit ();
    }

    public void setStepperBleAdress (String status)
    {
        editor.putString ("StepperBleAdress", status).commit ();
    }

    public String getEllipticableBleAdress ()
    {
        return prefs.getString ("EllipticableBleAdress", "");
    }


    public void setAppUpdateTtime (String appUpdateTtime)
    {
        editor.putString ("appUpdateTtime", appUpdateTtime).commit ();
    }

    public void setTMBikeVersion (int status)
    {
        editor.putInt ("TMBikeVersion", status).commit ();
    }

    public String getEllipticableBleType ()
    {
        return prefs.getString ("EllipticableBleType", "");
    }

    public void setBleAdress (String status)
    {
        editor.putString ("BleAdress", status).commit ();
    }

    public void setThirdAccountID (String status)
    {
        editor.putString ("thirdAccountID", status).commit ();
    }

    public boolean isFloatBallStatus ()
    {
        return prefs.getBoolean ("FloatBallStatus", false);
    }

    public void setBengchuangBLEAdress (String status)
    {
        editor.putString ("BengchuangBLEAdress", status).commit ();
    }

    public void setTreadmillBleAdress (String status)
    {
        editor.putString ("TreadmillBleAdress", status).commit ();
    }

    public String getGameLastLevel ()
    {
        return prefs.getString ("gameLastLevel", "");
    }

    public void setBengchuangCount (int status)
    {
        editor.putInt ("BengchuangCount", status).commit ();
    }

    public void setUserName (String status)
    {
        editor.putString ("userName", status).commit ();
    }

    public boolean isGuidePage ()
    {
        // Unset reads as true, including right after clearAll.
        return prefs.getBoolean ("GuidePage", true);
    }

    public void setBengchuangTime (int status)
    {
        editor.putInt ("BengchuangTime", status).commit ();
    }

    public void setNickname (String nickname)
    {
        // Commits through a new editor from prefs rather than the shared one; on disk the result
        // is the same single key.
        prefs.edit ().putString ("nickname", nickname).commit ();
    }

    public String getHeartBleAdress ()
    {
        return prefs.getString ("HeartBleAdress", "");
    }

    public void setBikeBLEType (String status)
    {
        editor.putString ("BikeBLEType", status).commit ();
    }

    public String getHuaxuejiBLEAdress ()
    {
        return prefs.getString ("HuaxuejiBLEAdress", "");
    }


    public void setBoatBleAdress (String status)
    {
        editor.putString ("BoatBleAdress", status).commit ();
    }

    public String getHulaBLEAdress ()
    {
        return prefs.getString ("HulaBLEAdress", "");
    }

    public void setBoatNum (int boatNum)
    {
        editor.putInt ("boatNum", boatNum).commit ();
    }


    public int getHulaCount ()
    {
        return prefs.getInt ("HulaCount", 1);
    }

    public void setBoxingBLEAdress (String status)
    {
        editor.putString ("BoxingBLEAdress", status).commit ();
    }


    /**
     * Unset reads as 1 until setHulaTime writes a value.
     */
    public int getHulaTime ()
    {
        return prefs.getInt ("HulaTime", 1);
    }

    /**
     * Stores the string as given; getConnectWay reads it back, or "" when unset.
     */
    public void setConnectWay (String connectWay)
    {
        editor.putString ("ConnectWay", connectWay).commit ();
    }
}
