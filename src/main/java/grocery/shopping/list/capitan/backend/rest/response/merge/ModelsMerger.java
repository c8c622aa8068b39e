/*
 * Base of every merger: it turns null lists into empty ones, computes the stored models missing
 * from the incoming list as deletions at construction, and runs the subclass's fullMergeModels
 * inside a database transaction. Callers build the merger and then call merge(), which returns
 * false instead of throwing and keeps the caught exception for getException().
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import android.os.Looper;
import android.util.Log;

import com.activeandroid.ActiveAndroid;

import grocery.shopping.list.capitan.backend.database.model.BaseModel;

import java.util.LinkedList;
import java.util.List;

public abstract class ModelsMerger<T extends BaseModel> {
    private static final String TAG = ModelsMerger.class.getSimpleName();
    private final java.util.List<T> newModels;
    private final java.util.List<T> oldModels;
    private final java.util.List<T> deleteModels;
    private boolean isSuccess = false;
    private Exception exception;

    public ModelsMerger(java.util.List<T> oldModels, java.util.List<T> newModels) {
        final Looper looper = Looper.myLooper();
        // Running on the main thread is only logged, not prevented.
        if (looper == Looper.getMainLooper()) {
            Log.e(TAG, "Merger works in main thread!");
        }
        if (oldModels == null) {
            oldModels = new LinkedList<>();
        }
        if (newModels == null) {
            newModels = new LinkedList<>();
        }
        this.oldModels = oldModels;
        this.newModels = newModels;
        deleteModels = getDeleteModels(oldModels, newModels);
    }

    public boolean merge() {
        final Looper looper = Looper.myLooper();
        if (looper == Looper.getMainLooper()) {
            Log.e(TAG, "Merger works in main thread!");
        }
        // Nested mergers start inside their parent's transaction and join it, so only the
        // outermost merger begins and ends the transaction.
        final boolean isInTransaction = ActiveAndroid.inTransaction();
        try {
            if (!isInTransaction) {
                ActiveAndroid.beginTransaction();
            }
            fullMergeModels(newModels, deleteModels);
            if (!isInTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
            isSuccess = true;
        } catch (Exception exception) {
            isSuccess = false;
            exception.printStackTrace();
            setException(exception);
        }
        if (!isInTransaction) {
            ActiveAndroid.endTransaction();
        }
        return isSuccess;
    }

    protected abstract void fullMergeModels(java.util.List<T> newModels, java.util.List<T> deleteModels) throws Exception;

    /**
     * Deletions are stored models with no equal incoming model, fixed at construction time.
     */
    private java.util.List<T> getDeleteModels(java.util.List<T> oldModels, java.util.List<T> newModels) {
        final List<T> deletedModels = new LinkedList<>();
        for (T oldModel : oldModels) {
            if (!newModels.contains(oldModel)) {
                deletedModels.add(oldModel);
            }
        }
        return deletedModels;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public java.util.List<T> getOldModels() {
        return oldModels;
    }

    public java.util.List<T> getNewModels() {
        return newModels;
    }

    public Exception getException() {
        return exception;
    }

    private void setException(Exception exception) {
        this.exception = exception;
    }
}
