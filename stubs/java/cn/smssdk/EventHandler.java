// Plain stand-in of the SMS verification service's callback type (cn.smssdk), written for this
// project from the app's calls; not the service's code.
package cn.smssdk;

public class EventHandler {

    /**
     * @param event  SMSSDK.EVENT_GET_VERIFICATION_CODE or EVENT_SUBMIT_VERIFICATION_CODE
     * @param result SMSSDK.RESULT_COMPLETE or RESULT_ERROR
     * @param data   on an error, a Throwable whose message is JSON {status, detail}
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
