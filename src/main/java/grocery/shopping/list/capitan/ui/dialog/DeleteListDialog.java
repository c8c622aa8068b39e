/*
 * Builds the confirmation dialog for deleting a shopping list and stores it in the inherited
 * dialog field. The title shows the list's name, the icon is the delete drawable tinted with the
 * icons colour, and only the positive button acts; the negative button has no listener.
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
import grocery.shopping.list.capitan.backend.database.model.List;

public class DeleteListDialog extends BaseAlertDialog {

    public DeleteListDialog(@NonNull final List list, @NonNull Context context) {
        Drawable drawableDefault = ContextCompat.getDrawable(context, R.drawable.ic_action_delete_36dp);
        // The drawable is wrapped so that DrawableCompat can apply the tint on the next line
        // across API levels.
        Drawable drawable = DrawableCompat.wrap(drawableDefault);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.icons));

        this.dialog = new AlertDialog.Builder(context, R.style.CapitanBase_Dialog)
                .setTitle(context.getResources().getString(R.string.dialog_title_delete_list, list.name))
                .setMessage(R.string.dialog_message_delete_list)
                .setIcon(drawable)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener reads the constructor's final list parameter, calling
                        // fullDelete first and then eventDelete on it.
                        list.fullDelete();
                        list.eventDelete();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

}
