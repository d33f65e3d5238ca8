/*
 * Offers the same five script-callable methods as the TM bridge, each passing its arguments
 * unchanged to the held BoatMapTramissionBLEActivity.
 */
package app.city;

import android.webkit.JavascriptInterface;

import com.android.dk.simple.activity.BoatMapTramissionBLEActivity;

public class TransmissionBleJsBridge {
    BoatMapTramissionBLEActivity activity;

    /**
     * Every call is forwarded to the activity passed here with no check of its own, so it must not
     * be null.
     */
    public TransmissionBleJsBridge(BoatMapTramissionBLEActivity activity) {
        this.activity = activity;
    }
    @JavascriptInterface
    public void gearPlus() {
        activity.gearPlus();
    }
    @JavascriptInterface
    public void gearMinus() {
        activity.gearMinus();
    }
    @JavascriptInterface
    public void backToAndroid(String msg)
    {
        activity.backToAndroid(msg);
    }

    @JavascriptInterface
    public void isBiking(String msg)
    {
        activity.isBiking(msg);
    }

    @JavascriptInterface
    public void getUnity3DSportResult(String arg1,String arg2,String arg3,String arg4,String arg5,String arg6)
    {
        activity.getUnity3DSportResult(arg1,arg2,arg3,arg4,arg5,arg6);
    }
}
