/*
 * Search box for adding products, with clear and microphone icons and a suggestion list driven by
 * an AddProductSearchAdapter. After layout, init finds the child views and adds a RecyclerView to
 * the window's root view, placed just below this view. Each text change re-queries the adapter,
 * and the keyboard's complete action adds the adapter's first item. Voice input starts the speech
 * recognizer, and the host activity must forward its result to onActivityResult. The context must
 * be an AppCompatActivity, and setAdapter must be called before the posted init runs.
 */
package grocery.shopping.list.capitan.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.ui.activity.decorator.SuggestionsProductDecorator;
import grocery.shopping.list.capitan.ui.adapter.AddProductSearchAdapter;
import grocery.shopping.list.capitan.ui.adapter.layout.manager.SearchViewLayoutManager;
import grocery.shopping.list.capitan.ui.utils.UIUtils;

import java.util.List;

public class AddProductSearchView extends RelativeLayout {

    private static final String TAG = AddProductSearchView.class.getSimpleName();

    /**
     * Marks the speech recognizer request so onActivityResult can tell its result apart.
     */
    private static final int REQUEST_CODE = 22;

    /**
     * Each constructor casts the context, so inflating outside an AppCompatActivity throws
     * ClassCastException; the activity is needed for startActivityForResult and getWindowManager.
     */
    private final AppCompatActivity context;

    private RecyclerView recyclerView;

    private View imgAdd;

    private View imgClear;

    private View imgMicrophone;

    private EditText editTextInput;

    /**
     * Vertical scroll, in pixels, since the last reset by updateQuery or suggestionsClose; the
     * scroll listener compares it with calcHeight.
     */
    private int offset = 0;

    private AddProductSearchAdapter adapter;

    private final View.OnClickListener onClearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            editTextInput.setText("");
        }
    };

    /**
     * The result goes to the host activity under REQUEST_CODE; if no app handles speech
     * recognition, the exception is printed and nothing else happens.
     */
    private final View.OnClickListener onMicrophoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        getResources().getString(R.string.say_which_product_to_add));
                ActivityCompat.startActivityForResult( context,  intent, REQUEST_CODE, null);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    public AddProductSearchView(Context context) {
        super(context);
        this.context = (AppCompatActivity) context;
        init((AppCompatActivity) context);
    }

    public AddProductSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (AppCompatActivity) context;
        init((AppCompatActivity) context);
    }

    public AddProductSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = (AppCompatActivity) context;
        init((AppCompatActivity) context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AddProductSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = (AppCompatActivity) context;
        init((AppCompatActivity) context);
    }

    /**
     * The list is added to the window's root view so it overlays other content, and its top is set
     * to this view's y plus its height: a search view at y 120 and 56 px tall puts the list at
     * 176.
     */
    private void insertRecyclerView(RecyclerView recyclerView) {
        ((ViewGroup)getRootView()).addView(recyclerView);
        int[] searchViewXY = new int[2];
        this.getLocationInWindow(searchViewXY);
        recyclerView.setY(searchViewXY[1] + getHeight());
    }

    private void init(final AppCompatActivity activity) {
        if (!isInEditMode()) {
            // Posting defers the setup until the view is attached and laid out, so findViewById
            // finds the inflated children and getHeight and getLocationInWindow return real
            // values.
            post(new Runnable() {
                @Override
                public void run() {
                    imgAdd = findViewById(R.id.imgAdd);
                    imgClear = findViewById(R.id.imgClear);
                    imgMicrophone = findViewById(R.id.imgMicrophone);
                    editTextInput = (EditText) findViewById(R.id.editTextInput);

                    imgClear.setOnClickListener(onClearClickListener);
                    imgMicrophone.setOnClickListener(onMicrophoneClickListener);

                    recyclerView = new RecyclerView(activity);
                    insertRecyclerView(recyclerView);
                    recyclerView.setLayoutManager(new SearchViewLayoutManager(activity, RecyclerView.VERTICAL, false));
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                    // adapter is dereferenced here, so it must already be set; its close callback
                    // clears the input and restores the empty-state icons.
                    adapter.setOnClose(new AddProductSearchAdapter.OnClose() {
                        @Override
                        public void onClose() {
                            suggestionsClose();
                            updateUI(true);
                        }
                    });
                    if (adapter != null) {
                        recyclerView.setAdapter(adapter);
                    }


                    recyclerView.addItemDecoration(new SuggestionsProductDecorator(activity));
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // Downward scroll adds and upward scroll subtracts, so with 5 rows of
                            // 40 px (200) the suggestions close once the net scroll passes 200.
                            offset = offset + dy;
                            if (offset > calcHeight()) {
                                suggestionsClose();
                            }
                        }
                    });

                    editTextInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            Log.i(TAG, "onTextChanged");
                            // Every keystroke re-queries with trimmed text, and updateQuery also
                            // resets the scroll position and offset.
                            updateQuery(charSequence.toString().trim());
                            updateUI(charSequence.toString().trim().isEmpty());
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                    editTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                                boolean emptyText = editTextInput.getText().toString().trim().isEmpty();
                                // When the action counts as complete and the text is not blank,
                                // the adapter's item at index 0 is added, then focus and keyboard
                                // stay up for the next entry.
                                if (UIUtils.isCompleteEditText(actionId) && !emptyText) {
                                    if (adapter.getOnAddProduct() != null) {
                                        adapter.getOnAddProduct().onAddProduct(adapter.getProduct(0), adapter.isNewProduct(0));
                                    }

                                    editTextInput.requestFocus();
                                    UIUtils.showKeyboard(editTextInput);
                                    updateQuery("");
                                }


                            // Returns true for every action, including ones that add nothing, so
                            // the default editor action handling never runs.
                            return true;
                        }
                    });

                    editTextInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            Log.i(TAG, "onFocusChange: " + hasFocus);
                            // Gaining focus re-runs the current query; losing it clears the
                            // adapter, and updateUI then hides the list because focus is gone.
                            if (hasFocus) {
                                updateQuery(editTextInput.getText().toString().trim());
                            }else {
                                adapter.clear();
                            }
                            updateUI(editTextInput.getText().toString().trim().isEmpty());

                        }
                    });

                    // Starts in the empty state: microphone shown, clear icon hidden.
                    updateUI(true);
                }
            });
        }
    }

    // total height of the suggestion rows, based on the theme's small list item height
    private float calcHeight(){
        TypedValue value = new TypedValue ();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, value,true);
        TypedValue.coerceToString(value.type, value.data);
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // getDimension converts the theme value to pixels with the display density, so a 48dp row
        // at density 2 gives 96 px, and 5 items give 480.
        float rowHeight = value.getDimension(metrics);

        return adapter.getItemCount() * rowHeight;
    }

    /**
     * Exactly one of the clear and microphone icons is visible; the list's visibility follows
     * focus, not whether text is present.
     */
    private void updateUI(boolean isEmpty) {
        imgClear.setVisibility(isEmpty ? GONE : VISIBLE);
        imgMicrophone.setVisibility(isEmpty ? VISIBLE : GONE);
        recyclerView.setVisibility(editTextInput.hasFocus() ? VISIBLE : GONE);
        if (!editTextInput.hasFocus()){
            UIUtils.hideKeyboard(editTextInput);
        }

        Log.i(TAG, "RecyclerView visible: " + (recyclerView.getVisibility() == VISIBLE));
    }

    /**
     * Scrolling back to the top and zeroing offset lets the closing threshold count from the start
     * of the new results.
     */
    private void updateQuery(String query) {
        recyclerView.scrollToPosition(0);
        offset = 0;
        adapter.onQueryChange(query);
    }

    public void onActivityResult(int requestCode, int resultCode,  Intent data) {

        // For RESULT_OK the first recognition result is taken as the spoken text and searched
        // among the default products; with no match, a custom product in the other category is
        // built and flagged as new, otherwise the first match is used.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                final String spokenText = results.get(0);
                ProductDefault productDefault;
                final boolean isNewProduct;
                List<ProductDefault> productDefaults = ProductDefault.searchByQuery(spokenText);
                // The assignment inside the condition sets isNewProduct to true exactly when the
                // search found nothing.
                if (isNewProduct = productDefaults.isEmpty()){
                    productDefault = new ProductDefault();
                    productDefault.name = spokenText;
                    productDefault.custom = true;
                    productDefault.categoryId = Category.OTHER_CATEGORY_ID;
                }else {
                    productDefault = productDefaults.get(0);
                }
                if (adapter.getOnAddProduct() != null) {
                    adapter.getOnAddProduct().onAddProduct(productDefault, isNewProduct);
                }
            }
        }
    }

    /**
     * Does nothing until init has found the EditText; otherwise it re-runs the query for the text
     * currently shown.
     */
    public void refreshCurrentQuery() {
        Editable editable = editTextInput == null ? null : editTextInput.getText();
        if (editable != null) {
            updateQuery(Strings.nullToEmpty(editable.toString()).trim());
        }
    }

    /**
     * If the RecyclerView does not exist yet, the posted init attaches this adapter when it runs.
     */
    public void setAdapter(@NonNull AddProductSearchAdapter adapter) {
        this.adapter = adapter;
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Needs init to have run, since recyclerView is created there.
     */
    public boolean isSuggestionsOpen() {
        return recyclerView.getVisibility() == VISIBLE;
    }

    /**
     * setText("") fires the TextWatcher, which re-queries with an empty string and restores the
     * icons; clearFocus then fires the focus listener, if the field had focus, which clears the
     * adapter and hides the list.
     */
    public void suggestionsClose() {
        Log.i(TAG, "close");
        recyclerView.scrollToPosition(0);
        editTextInput.setText("");
        editTextInput.clearFocus();
        UIUtils.hideKeyboard(editTextInput);
        offset = 0;
    }

    /**
     * Unlike suggestionsClose, this keeps focus, keyboard and scroll offset, and only the
     * TextWatcher's re-query and icon update follow.
     */
    public void clearInputField() {
        editTextInput.setText("");
    }
}
