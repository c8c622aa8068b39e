/*
 * Sets up a recent-search suggestions provider that stores past query strings only. Its authority
 * is the fully qualified class name, and callers recording searches must pass that same authority.
 */
package grocery.shopping.list.capitan.ui.activity.list.search;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider {

  public final static String AUTHORITY = SuggestionsProvider.class.getName();
  public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
