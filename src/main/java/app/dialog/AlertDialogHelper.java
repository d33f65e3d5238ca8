package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * A confirm dialog: a message with an OK and a Cancel button. An empty title shows none.
 */
public class AlertDialogHelper extends AlertDialog {

    public AlertDialogHelper(Context context, String title, String message,
                             DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        super(context);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), ok);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), cancel);
    }
}
