package grocery.shopping.list.capitan.ui.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import grocery.shopping.list.capitan.ui.EditorListener;

/**
 * Small view helpers: touch hit tests, finished edits and the soft keyboard.
 */
public class UIUtils {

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
