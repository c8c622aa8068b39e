package grocery.shopping.list.capitan.ui.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.ui.EditorListener;

/**
 * Small view helpers: touch hit tests, finished edits, the soft keyboard and the name dialog.
 */
public class UIUtils {

    public interface OnName {
        void onName(String name);
    }

    /**
     * Asks for a name in a one-field dialog, the field carrying the id and hint; a blank answer is
     * ignored, any other is passed on trimmed.
     */
    public static void askName(Context context, int titleId, int fieldId, int hintId, String current, final OnName onName) {
        final EditText input = new EditText(context);
        input.setId(fieldId);
        input.setHint(hintId);
        input.setSingleLine();
        input.setText(current);
        new AlertDialog.Builder(context, R.style.CapitanBase_Dialog)
                .setTitle(titleId)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (!name.isEmpty()) {
                            onName.onName(name);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Whether the point, in the coordinates of the view's parent, lies on the view as it is
     * drawn, that is moved by its translation.
     */
    public static boolean hitTest(View v, int x, int y) {
        final int tx = (int) (v.getTranslationX() + 0.5f);
        final int ty = (int) (v.getTranslationY() + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
    }

    /**
     * Whether the editor action finishes the input: done, go, send, next, or Enter.
     */
    public static boolean isCompleteEditText(int actionId) {
        return actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_NULL;
    }

    /**
     * When the user finishes editing (an editor action that completes the input, or leaving the
     * field), the text is validated and the listener told whether it was accepted.
     */
    public static void registerEditorListener(final EditText editor, final EditorListener listener) {
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isCompleteEditText(actionId)) {
                    completeEdit(editor, listener);
                }
                return false;
            }
        });
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    completeEdit(editor, listener);
                }
            }
        });
    }

    private static void completeEdit(EditText editor, EditorListener listener) {
        if (listener.validateText(editor.getText().toString())) {
            listener.onCompleteEdit(editor);
        } else {
            listener.onErrorEdit(editor);
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
