/*
 * Builds a confirmation dialog that asks to accept use of contacts. Accepting stores that consent
 * through UserLocalSettings and then forwards the click to the positive listener, if one is set.
 * Declining just closes the dialog.
 */
package grocery.shopping.list.capitan.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserLocalSettings;

public class AcceptUsageContactsDialog extends BaseAlertDialog {

    public AcceptUsageContactsDialog(@NonNull final Context context) {
        // Wrapping lets DrawableCompat apply the icons colour tint on older platform versions as
        // well as newer ones.
        final Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_action_user));
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.icons));

        // Created once here and captured by the click handler, so the setting is written with the
        // Context the dialog was built with.
        final UserLocalSettings settings = new UserLocalSettings(context);

        dialog = new AlertDialog.Builder(context,
                R.style.CapitanBase_Dialog)
                .setTitle(context.getResources().getString(R.string.dialog_title_contacts))
                .setMessage(R.string.dialog_message_contacts)
                .setIcon(icon)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setAcceptUsageContacts(true);

                        // The listener is optional and is read at click time, so one set after
                        // construction is still called.
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(R.string.decline, null)
                .create();
    }
}
