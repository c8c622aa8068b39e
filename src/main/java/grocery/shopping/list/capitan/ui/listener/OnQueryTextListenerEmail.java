/*
 * Watches a SearchView's text, hands each trimmed query to a subclass, and shows a share-by-email
 * button only while that query is a whole email address. Each change runs updateSearchRequest
 * first and then the email check. The check sets the button's visibility and, on a match, sets its
 * label from R.string.share_via_email with the address filled in. Submits are left to the
 * SearchView's default handling.
 */
package grocery.shopping.list.capitan.ui.listener;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import grocery.shopping.list.capitan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SearchView.OnQueryTextListener
 * Updates search query
 */

public abstract class OnQueryTextListenerEmail implements SearchView.OnQueryTextListener {
    private static final String TAG = OnQueryTextListenerEmail.class.getSimpleName();
    private final Context context;
    private final Button btnShareViaEmail;
    /**
     * Value returned from onQueryTextChange when the trimmed text is empty; any non-empty text
     * returns false.
     */
    private final boolean onSubmitEmptySearchRequest;

    private final Pattern emailPattern = Pattern
            .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public OnQueryTextListenerEmail(Context context, Button btnShareViaEmail, boolean onSubmitEmptySearchRequest) {
        this.context = context;
        this.btnShareViaEmail = btnShareViaEmail;
        this.onSubmitEmptySearchRequest = onSubmitEmptySearchRequest;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "onQueryTextChange: " + newText);
        String trimString = newText.trim();
        updateSearchRequest(trimString);
        boolean isEmail = isEmail(trimString);
        btnShareViaEmail.setVisibility(isEmail ? View.VISIBLE : View.GONE);
        if (isEmail) {
            btnShareViaEmail.setText(context.getResources().getString(R.string.share_via_email, trimString));
        }
        return trimString.isEmpty() ? onSubmitEmptySearchRequest : false;
    }

    protected abstract void updateSearchRequest(String query);

    private boolean isEmail(String text) {
        Matcher matcher = emailPattern.matcher(text);
        return matcher.matches();
    }
}
