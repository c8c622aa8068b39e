package grocery.shopping.list.capitan.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Base of the app's dialogs: a subclass builds the dialog and calls the listeners its caller set.
 */
public class BaseAlertDialog {

    protected AlertDialog dialog;
    protected DialogInterface.OnClickListener positiveListener;
    protected DialogInterface.OnClickListener negativeListener;

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public AlertDialog getDialog() {
        return dialog;
    }
}
