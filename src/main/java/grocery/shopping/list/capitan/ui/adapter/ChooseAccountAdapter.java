/*
 * Adapter for a list of the device accounts returned by UserInitializer.findGoogleAccounts, one
 * row per account, each row showing the account name and a marker on the row whose name equals the
 * e-mail given at construction.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;

/**
 * Lists the device's Google accounts for choosing the user's e-mail, marking the current one.
 */
public class ChooseAccountAdapter extends BaseAdapter {

	private final Context context;
	private final Account[] accounts;
	private final String currentEmail;

	public ChooseAccountAdapter(@NonNull Context context, String currentEmail) {
		this.context = context;
		this.currentEmail = currentEmail;
		// The accounts are read once here, so an account added or removed later is not shown until
		// a new adapter is made.
		this.accounts = UserInitializer.findGoogleAccounts(context);
	}

	@Override
	public int getCount() {
		return accounts.length;
	}

	@Override
	public Object getItem(int position) {
		return accounts[position];
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id because accounts have no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its marker and name are set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_choose_account, parent, false);
		}

		final String name = accounts[position].name;
		// INVISIBLE keeps the marker's space on every row so the names line up; a null
		// currentEmail marks no row.
		convertView.findViewById(R.id.imgCurrentAccount).setVisibility(name.equals(currentEmail) ? View.VISIBLE : View.INVISIBLE);
		((TextView) convertView.findViewById(R.id.textName)).setText(name);

		return convertView;
	}
}
