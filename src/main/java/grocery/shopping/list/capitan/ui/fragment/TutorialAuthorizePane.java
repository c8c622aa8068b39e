/*
 * Onboarding pane whose button signs the user in. It needs GET_ACCOUNTS: when granted, it asks
 * UserInitializer to update the email and advances GreetingsActivity when that callback fires.
 * Otherwise it requests the permission, and a full grant replays the button click while a denial
 * shows a snackbar.
 */
package grocery.shopping.list.capitan.ui.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.ui.activity.GreetingsActivity;

public class TutorialAuthorizePane extends TutorialPane {

    /**
     * Request code matched in onRequestPermissionsResult to recognise this pane's GET_ACCOUNTS
     * request.
     */
    private static final int REQUEST_PERMISSION_CODE = 2;
    /**
     * Kept as a field so the permission result can replay its click and anchor the snackbar.
     */
    private View btnSingIn;

    /**
     * The instance is created here, and TutorialPane.newInstance sets it up with the layout id.
     */
    public static TutorialPane newInstance(int layoutResId) {
        TutorialAuthorizePane fragment = new TutorialAuthorizePane();
        return TutorialPane.newInstance(fragment, layoutResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // When the base class builds no view, there is no button to wire up, so null is passed on.
        if (root == null) {
            return null;
        }

        btnSingIn = root.findViewById(R.id.btnAuthorize);
        btnSingIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackingButton((TextView) v, "Onboarding, Sign In");

                boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

                if (hasPermission) {
                    UserInitializer userInitializer = new UserInitializer(getContext());
                    // The callback casts the host to GreetingsActivity, so this pane works only
                    // inside that activity.
                    userInitializer.updateEmail(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((GreetingsActivity)getActivity()).goNext();
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_CODE);
                }
            }
        });

        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result counts only if every requested permission is granted.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Every requested permission must be granted; an empty result, such as a cancelled
            // request, grants nothing.
            boolean result = grantResults.length > 0;
            for (int code : grantResults) {
                if (code != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }

            if (result) {
                // Replaying the click runs the handler again with the permission now granted, so
                // it goes on to the email update and logs the tap to analytics a second time.
                btnSingIn.callOnClick();
            } else {
                Snackbar.make(btnSingIn, R.string.permissions_denied, Snackbar.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
