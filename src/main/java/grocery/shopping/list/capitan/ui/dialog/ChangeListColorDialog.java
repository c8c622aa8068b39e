/*
 * Shows a grid of list colours. A tap stores the chosen colour on the list when it differs from
 * the current one, records the choice for analytics and passes the grid position to the positive
 * listener. The grid position is used directly as an index into ColorUtils.listPrimaryColors.
 */
package grocery.shopping.list.capitan.ui.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.ui.adapter.ChooseListColorAdapter;
import grocery.shopping.list.capitan.ui.utils.ColorUtils;

public class ChangeListColorDialog extends BaseAlertDialog {

	public ChangeListColorDialog(@NonNull final Context context, @NonNull final List list) {
		final View view = LayoutInflater.from(context).inflate(R.layout.color_picker_layout, null);
		final GridView gridView = (GridView) view.findViewById(android.R.id.list);
		final ChooseListColorAdapter adapter = new ChooseListColorAdapter(context, list);
		gridView.setAdapter(adapter);

		dialog = new AlertDialog.Builder(context,
				R.style.CapitanBase_Dialog)
				.setTitle(R.string.dialog_title_change_color)
				.setView(view)
				.create();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Tapping the colour already in use skips the save and update event; if the
				// current colour is not in the palette, indexOf gives -1 and any tap counts as a
				// change.
				if (position != ColorUtils.listPrimaryColors.indexOf(list.color)) {
					list.color = ColorUtils.listPrimaryColors.get(position);
					list.save();
					list.eventUpdate();
				}

				dialog.dismiss();
				// The analytics label carries the chosen colour even when nothing was saved.
				AnalyticsUtils.trackingButton(view, "Choose List Color Submit", ColorUtils.listPrimaryColors.get(position));

				if (positiveListener != null) {
					positiveListener.onClick(dialog, position);
				}
			}
		});
	}
}
