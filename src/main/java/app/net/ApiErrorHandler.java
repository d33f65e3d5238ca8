/*
 * Turns a failed reply into a user toast according to its HTTP status. For 401 and 400 it looks
 * inside the JSON body; any other status gets a generic message from ErrorMessages.
 */
package app.net;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;

import org.json.JSONObject;

public class ApiErrorHandler {
    public static void handleError(int status, String body) {
        // A null body, a body that is not JSON, or a 401 body without an "error" key ends with no
        // toast, because the failure is caught and ignored.
        if(body != null) {
            try {
                JSONObject obj = new JSONObject(body);
                if(status == ApiCode.CODE_401) {
                    if(obj.opt("error").equals("invalid_token")) {
                        DKApplication.showToast(DKApplication.appContext.getString(R.string.invalid_grant));
                    }
                } else if (status == ApiCode.CODE_400) {
                    // A missing "status" reads as 0, which matches no code, so the message is
                    // empty and no toast shows.
                    int internalStatus = obj.optInt("status");
                    String error = ErrorMessages.apiErrorMessage(internalStatus);
                    if (!"".equals(error))
                        DKApplication.showToast(error);
                }
                else{
                    String error = ErrorMessages.httpStatusMessage(status);
                    if (!"".equals(error))
                        DKApplication.showToast(error);
                }
            }catch (Exception ex) {
            }
        }
    }
}
