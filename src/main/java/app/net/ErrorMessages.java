/*
 * Maps numeric error codes to localized messages read from the application context, where an empty
 * string means no message. One mapping covers HTTP statuses, one the motion error codes, and one
 * the "status" field of a 400 reply. ApiErrorHandler calls the first and last and shows a toast
 * only for non-empty text. Every lookup needs DKApplication.appContext to be set beforehand.
 */
package app.net;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;

public class ErrorMessages {
    /**
     * Every status from 300 to 505 inclusive gets the same generic server message, so 404 and 502
     * both get it. 200 or 600 return "", which callers treat as nothing to show.
     */
    public static String httpStatusMessage(int status) {
        if (status >= 300 && status <= 505)
            return DKApplication.appContext.getString(R.string.httpcodebadserver);
        return "";
    }

    public static String motionErrorMessage(int code) {
        // Checks run top to bottom and the first equal code wins; the codes all differ, so the
        // order does not change the result. 456 and 457 give the bad-token text, 468 gives the
        // bad-request text, the other listed codes give the argument-error text, and anything else
        // gives "".
        return code == ApiCode.CODE_456 ? DKApplication.appContext.getString(R.string.networkerrorbadtoken) :
                code == ApiCode.CODE_457 ? DKApplication.appContext.getString(R.string.networkerrorbadtoken) :
                        code == ApiCode.CODE_462 ? DKApplication.appContext.getString(R.string.arg_err) :
                                code == ApiCode.CODE_463 ? DKApplication.appContext.getString(R.string.arg_err) :
                                        code == ApiCode.CODE_464 ? DKApplication.appContext.getString(R.string.arg_err) :
                                                code == ApiCode.CODE_465 ? DKApplication.appContext.getString(R.string.arg_err) :
                                                        code == ApiCode.CODE_467 ? DKApplication.appContext.getString(R.string.arg_err) :
                                                                code == ApiCode.CODE_468 ? DKApplication.appContext.getString(R.string.bad_request) :
                                                                        code == ApiCode.CODE_472 ? DKApplication.appContext.getString(R.string.arg_err) :
                                                                                code == ApiCode.CODE_476 ? DKApplication.appContext.getString(R.string.arg_err) :
                                                                                        code == ApiCode.CODE_477 ? DKApplication.appContext.getString(R.string.arg_err) :
                                                                                                code == ApiCode.CODE_478 ? DKApplication.appContext.getString(R.string.arg_err) : "";
    }

    public static String apiErrorMessage(int code) {
        // The codes come from the "status" field of a 400 reply. 4000 maps to "", so it shows
        // nothing, just like an unknown code. 1010010010 and 101002001 share the no-data text.
        return
                code == ApiCode.CODE_101001001 ? DKApplication.appContext.getString(R.string.code_101001001) :
                        code == ApiCode.CODE_101001002 ? DKApplication.appContext.getString(2131493001) :
                                code == ApiCode.CODE_101001003 ? DKApplication.appContext.getString(R.string.code_101001003) :
                                        code == ApiCode.CODE_101001004 ? DKApplication.appContext.getString(2131493003) :
                                                code == ApiCode.CODE_101001005 ? DKApplication.appContext.getString(R.string.code_101001005) :
                                                        code == ApiCode.CODE_101001006 ? DKApplication.appContext.getString(R.string.code_101001006) :
                                                                code == ApiCode.CODE_101001007 ? DKApplication.appContext.getString(R.string.code_101001007) :
                                                                        code == ApiCode.CODE_101001008 ? DKApplication.appContext.getString(R.string.code_101001008) :
                                                                                code == ApiCode.CODE_101001009 ? DKApplication.appContext.getString(R.string.code_101001009) :
                                                                                        code == ApiCode.CODE_1010010010 ? DKApplication.appContext.getString(R.string.nodatafound) :
                                                                                                code == ApiCode.CODE_101002001 ? DKApplication.appContext.getString(R.string.nodatafound) :
                                                                                                        code == ApiCode.CODE_101002002 ? DKApplication.appContext.getString(R.string.server_err) :
                                                                                                                code == ApiCode.CODE_102001001 ? DKApplication.appContext.getString(R.string.ck_0001) :
                                                                                                                        code == ApiCode.CODE_102001002 ? DKApplication.appContext.getString(R.string.ck_0002) :
                                                                                                                                code == ApiCode.CODE_102002001 ? DKApplication.appContext.getString(R.string.ck_0003) :
                                                                                                                                        code == ApiCode.CODE_102002002 ? DKApplication.appContext.getString(R.string.ck_0004) :
                                                                                                                                                code == ApiCode.CODE_102002003 ? DKApplication.appContext.getString(R.string.ck_0005) :
                                                                                                                                                        code == ApiCode.CODE_4000 ? "" :
                                                                                                                                                                code == ApiCode.CODE_4001 ? DKApplication.appContext.getString(R.string.ck_0006) : "";
    }

}
