package grocery.shopping.list.capitan.ui.dialog;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.event.builder.SetupEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.ui.adapter.ChooseAccountAdapter;

/**
 * Lists accounts from the adapter and, when a different one is picked, queues a setup or
 * profile-update event; the stored local email itself is not changed here.
 */
public class AccountChoicerDialog extends BaseAlertDialog {

	private final ChooseAccountAdapter adapter;

	public AccountChoicerDialog(@NonNull final Context context, String currentEmail) {
		final Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_action_user));
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.icons));

		adapter = new ChooseAccountAdapter(context, currentEmail);

		dialog = new AlertDialog.Builder(context,
				R.style.CapitanBase_Dialog)
				.setTitle(R.string.dialog_title_choose_account)
				.setIcon(icon)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed first so the dialog closes even if the event work below
						// throws.
						dialog.dismiss();
						/*
		                 * Create user object from local settings obtained during set-up;
		                 */
						User user = new UserInitializer(context).getUser();

						Account account = getAccount(which);
						// Kept to restore the user's email after the comparison, since the email
						// is overwritten only to reuse the field.
						String oldEmail = user.email;

						// Null becomes empty so the comparison below works for a user who never
						// had an email.
						String previousEmail = Strings.nullToEmpty(user.email);

						/** Check if user is anonymous (not completed setup) */
						boolean isUserAuthorized = false;

						// Both null and empty count as no email, meaning setup was never
						// completed.
						if (Strings.emptyToNull(oldEmail) != null) {
							isUserAuthorized = true;
						}

						user.email = account.name;

						/** Save updated setting only if new account is different from old one */
						if (!previousEmail.equals(user.email)) {
							if (isUserAuthorized) {
								/*
								 * In case of authorized user, create new user with the chosen account email
								 * and then fire SetupEvent;
								 */
								User newLocalCreatedUser = new User();
								newLocalCreatedUser.email = account.name;
								// The new user starts with no avatar.
								newLocalCreatedUser.avatar = null;

								new SetupEventBuilder(newLocalCreatedUser, true).build().save();
							} else {
								/*
								 * In case of not authorized user (not completed setup)
								 * fire updateProfile event with local user data;
								 */
								JsonObject json = new JsonObject();
								// Profile update sends only the id and the newly chosen email.
								json.addProperty("_id", user._id);
								json.addProperty("email", user.email);

								new UpdateEventBuilder(Event.Type.users, Event.Action.updateProfile)
										.putData(json.toString())
										.setEndpoint("users")
										.build().save();
							}

							/** Revert changes to local email to leave it intact */
							user.email = oldEmail;
						}

						// Runs whether or not anything was saved.
						if (positiveListener != null) {
							positiveListener.onClick(dialog, which);
						}
					}
				}).create();

	}

	/**
	 * The position must be a valid index into the adapter; its items are expected to be Account
	 * objects.
	 */
	public Account getAccount(int position) {
		return (Account) adapter.getItem(position);
	}
}
