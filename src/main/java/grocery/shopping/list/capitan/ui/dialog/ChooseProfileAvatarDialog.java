/*
 * Shows a grid of avatars for a user; tapping one stores the tapped grid position as the user's
 * avatar, saves the user and passes that position to the positive listener.
 */
package grocery.shopping.list.capitan.ui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.ui.adapter.ChooseProfileAvatarAdapter;

public class ChooseProfileAvatarDialog extends BaseAlertDialog {

	public ChooseProfileAvatarDialog(Context context, final User user) {
		final View view = LayoutInflater.from(context).inflate(R.layout.profile_avatar_picker_layout, null);
		final GridView gridView = (GridView) view.findViewById(android.R.id.list);
		final ChooseProfileAvatarAdapter adapter = new ChooseProfileAvatarAdapter(context, user);
		gridView.setAdapter(adapter);

		dialog = new AlertDialog.Builder(context,
				R.style.CapitanBase_Dialog)
				.setTitle(R.string.dialog_title_change_profile_avatar)
				.setView(view)
				.create();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				dialog.dismiss();
				// The avatar is kept as a grid index, so the adapter's item order must stay fixed
				// or saved avatars will point at other images.
				user.avatar = position;
				user.save();

				if (positiveListener != null) {
					positiveListener.onClick(dialog, position);
				}
			}
		});
	}
}
