package grocery.shopping.list.capitan.ui;

import android.widget.EditText;

/**
 * Told by UIUtils.registerEditorListener when the user finishes editing a field.
 */
public interface EditorListener {
    /**
     * Both callbacks get the edited field itself.
     */
    void onErrorEdit(EditText editor);

    void onCompleteEdit(EditText editor);

    boolean validateText(String text);
}
