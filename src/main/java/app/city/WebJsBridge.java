/*
 * Lets several WebView pages share one script bridge type, with each method forwarding to one
 * screen's activity. Each constructor stores just one activity and leaves the other four fields
 * null. A page can therefore use only the methods that target the activity its bridge was built
 * with; for example, a bridge made from VideoActivity serves only goBackToApp.
 */
package app.city;

import android.webkit.JavascriptInterface;

import com.android.dk.simple.activity.BoatMapBLEActivity;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.activity.FlatplateSupportActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.VideoActivity;

public class WebJsBridge {
    VideoActivity videoActivity;
    DetailWebSportActivity sportActivity;
    FlatplateSupportActivity flatplateActivity;
    HelpPageActivity helpActivity;
    BoatMapBLEActivity bleActivity;

    public WebJsBridge(DetailWebSportActivity activity) {
        this.sportActivity = activity;
    }

    public WebJsBridge(VideoActivity activity) {
        this.videoActivity = activity;
    }

    public WebJsBridge(FlatplateSupportActivity activity) {
        this.flatplateActivity = activity;
    }

    public WebJsBridge(HelpPageActivity activity) {
        this.helpActivity = activity;
    }

    public WebJsBridge(BoatMapBLEActivity activity) {
        this.bleActivity = activity;
    }

    /**
     * toast, getRecord and setRecord need the FlatplateSupportActivity constructor.
     */
    @JavascriptInterface
    public void toast(String str) {
        flatplateActivity.toast(str);
    }

    @JavascriptInterface
    public String getRecord() {
        return flatplateActivity.getRecord();
    }

    @JavascriptInterface
    public void setRecord(String record) {
        flatplateActivity.setRecord(record);
    }

    /**
     * The string from script is not passed on; the result comes from HelpPageActivity alone.
     */
    @JavascriptInterface
    public String obtainUserData(String userdata)
    {
        return helpActivity.obtainUserData();
    }

    /**
     * This method and the next four need the DetailWebSportActivity constructor.
     */
    @JavascriptInterface
    public void createTempImage()
    {
        sportActivity.createTempImage();
    }

    @JavascriptInterface
    public void generateExerciseRecordSummary()
    {
        sportActivity.generateExerciseRecordSummary();
    }


    @JavascriptInterface
    public void postMessage(String msg)
    {
        sportActivity.postMessage(msg);
    }

    @JavascriptInterface
    public void getPicture(String img)
    {
        sportActivity.getPicture(img);
    }

    @JavascriptInterface
    public void webMainTopImage(String img)
    {
        sportActivity.webMainTopImage(img);
    }

    /**
     * msg is ignored; only VideoActivity.goBackToApp runs.
     */
    @JavascriptInterface
    public void goBackToApp(String msg)
    {
        videoActivity.goBackToApp();
    }


    /**
     * This method and the next two need the BoatMapBLEActivity constructor.
     */
    @JavascriptInterface
    public void backToAndroid(String msg)
    {
        bleActivity.backToAndroid(msg);
    }

    @JavascriptInterface
    public void isBiking(String msg)
    {
        bleActivity.isBiking(msg);
    }

    @JavascriptInterface
    public void getUnity3DSportResult(String arg1,String arg2,String arg3,String arg4,String arg5,String arg6)
    {
        bleActivity.getUnity3DSportResult(arg1,arg2,arg3,arg4,arg5,arg6);
    }
}
