/*
 * Asks to confirm deleting a user group, with the group name in the title and a tinted delete
 * icon. Confirming calls fullDelete on the group and then eventDelete; Cancel just closes the
 * dialog.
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
import grocery.shopping.list.capitan.backend.database.model.UserGroup;

public class DeleteGroupDialog extends BaseAlertDialog {

    public DeleteGroupDialog(@NonNull final UserGroup userGroup,
                             @NonNull final Context context) {
        // Wrapped so DrawableCompat can tint it with the icons colour on older platform versions
        // as well.
        final Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_action_delete_36dp));
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.icons));

        dialog = new AlertDialog.Builder(context,
                R.style.CapitanBase_Dialog)
                .setTitle(context.getResources().getString(R.string.dialog_title_delete_group, userGroup.name))
                .setMessage(R.string.dialog_message_delete_group)
                .setIcon(icon)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						/*
						 * Delete group locally and fire delete event;
						 */
                        userGroup.fullDelete();
                        // Called after the local delete on the same in-memory object, so the
                        // group's fields can still be read here.
                        userGroup.eventDelete();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
