/*
 * Asks for consent to use the account email. Accepting saves that consent in UserLocalSettings and
 * then starts a UserInitializer email update, handing it the positive listener instead of calling
 * the listener here. Declining closes the dialog without changes.
 */
package grocery.shopping.list.capitan.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.UserLocalSettings;

public class AcceptUsageEmailDialog extends BaseAlertDialog {

    public AcceptUsageEmailDialog(@NonNull final Context context) {
        final UserLocalSettings settings = new UserLocalSettings(context);

        dialog = new AlertDialog.Builder(context,
                R.style.CapitanBase_Dialog)
                .setTitle(context.getResources().getString(R.string.dialog_title_authorization))
                .setMessage(R.string.dialog_message_authorization)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is stored before the update starts, so the flag is already set
                        // when updateEmail runs.
                        settings.setAcceptUsageEmail(true);

                        /*
                         * Obtain user email;
                         */
                        new UserInitializer(context).updateEmail(positiveListener);
                    }
                })
                .setNegativeButton(R.string.decline, null)
                .create();
    }
}
