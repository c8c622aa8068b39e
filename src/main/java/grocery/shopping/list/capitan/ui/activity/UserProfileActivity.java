package grocery.shopping.list.capitan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import com.activeandroid.content.ContentProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.ui.activity.template.SuperActivity;
import grocery.shopping.list.capitan.ui.dialog.ChooseProfileAvatarDialog;

/**
 * The user.s name, avatar and e-mail.
 */
public class UserProfileActivity extends SuperActivity {

    private User user;
    private CircleImageView imgUserAvatar;
    private EditText editUserName;
    private TextView textEmail;

    /**
     * The e-mail changes when the server's answer is merged, so the screen follows the User table.
     */
    private final ContentObserver userObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Reloaded by the current user id; if no row is found, the screen keeps its old
            // values.
            User stored = User.load(UserInitializer.getUserId(UserProfileActivity.this));
            if (stored != null) {
                user = stored;
                // updateUI also sets the name field from the stored user, replacing a typed name
                // not yet saved.
                updateUI();
            }
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // The user shown and edited until the observer replaces it with a stored copy.
        user = new UserInitializer(this).getUser();

        imgUserAvatar = (CircleImageView) findViewById(R.id.imgUserAvatar);
        editUserName = (EditText) findViewById(R.id.editUserName);
        textEmail = (TextView) findViewById(R.id.textEmail);

        editUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the action for the enter key of a hardware keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    saveName();
                }
                // Returning false lets the editor's default action, such as closing the keyboard,
                // still run.
                return false;
            }
        });

        imgUserAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the same user object this screen holds and shows.
                ChooseProfileAvatarDialog dialog = new ChooseProfileAvatarDialog(UserProfileActivity.this, user);
                dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog has saved the avatar; the server gets it through the queue.
                        user.eventUpdate();
                        updateUI();
                    }
                });
                dialog.getDialog().show();
            }
        });

        findViewById(R.id.btnChooseEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserInitializer(UserProfileActivity.this).updateEmail(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateUI();
                    }
                });
            }
        });

        updateUI();
        // Registered after the first updateUI, with descendants, so a change to any User row
        // refreshes the screen.
        getContentResolver().registerContentObserver(ContentProvider.createUri(User.class, null), true, userObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered only in onDestroy, so changes while the screen is paused still refresh it.
        getContentResolver().unregisterContentObserver(userObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen saves a typed name even when done was never pressed.
        saveName();
    }

    /**
     * Saves and queues the typed name when it differs from the stored one.
     */
    private void saveName() {
        // Blank or whitespace-only input becomes null, so this method never stores an empty name.
        String name = Strings.emptyToNull(editUserName.getText().toString().trim());
        // An unchanged name is neither saved nor queued again.
        if (name != null && !name.equals(user.name)) {
            user.name = name;
            user.save();
            user.eventUpdate();
        }
    }

    private void updateUI() {
        imgUserAvatar.setImageResource(user.getAvatarId());
        editUserName.setText(user.name);
        // With no e-mail, null or empty, a placeholder text is shown instead.
        textEmail.setText(Strings.isNullOrEmpty(user.email) ? getString(R.string.profile_no_email) : user.email);
    }

    @Override
    public String getScreenName() {
        return "UserProfile";
    }
}
