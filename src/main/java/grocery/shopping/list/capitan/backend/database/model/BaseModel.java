/*
 * Common base for the app's ActiveAndroid tables: each row gets a string _id, creation and update
 * times and an editor field, all marked for Gson. Parcel support goes through a Bundle, so
 * subclasses add fields by overriding writeToBundle and reading them back in their own Bundle
 * constructor. Equality follows _id, while sorting follows createdAt.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.backend.utils.ObjectId;

public abstract class BaseModel extends Model implements Parcelable, Comparable<BaseModel> {
    protected static final String TAG = "BaseModel";

    public static final String ID = "_id";
    public static final String CREATED_AT = "_Created_At";
    public static final String UPDATED_AT = "_Updated_At";
    public static final String MODIFIED_BY = "_Modified_By";

    /**
     * Unique indexed key. With REPLACE on conflict, saving a second row with an existing _id
     * overwrites the old row instead of failing.
     */
    @Expose
    @NonNull
    @Column(index = true, name = ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE,
            onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    public String _id;

    @Expose
    @Column(name = CREATED_AT, notNull = true)
    public Long createdAt = System.currentTimeMillis();

    /**
     * Relies on declaration order: createdAt is initialized first, so a new model starts with
     * updatedAt equal to createdAt.
     */
    @Expose
    @Column(name = UPDATED_AT)
    public Long updatedAt = createdAt;

    @Expose
    @Column(name = MODIFIED_BY)
    public String modifiedBy;

    public BaseModel() {
        super();

        // Each new model gets a fresh ObjectId string, so _id is set before the first save.
        _id = new ObjectId().toString();
    }

    /**
     * Restores only _id. The time fields take fresh values from their initializers, and modifiedBy
     * stays null.
     */
    public BaseModel(Bundle bundle) {
        super();

        _id = bundle.getString(ID);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof BaseModel) {
            BaseModel model = (BaseModel) obj;

            return _id.equals(model._id);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: models with the same _id hash alike.
        return _id != null ? _id.hashCode() : 0;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        writeToBundle(bundle);
        dest.writeBundle(bundle);
    }

    protected void writeToBundle(Bundle bundle) {
        bundle.putString(ID, _id);
        bundle.putLong(CREATED_AT, createdAt);
        bundle.putLong(UPDATED_AT, updatedAt);
        bundle.putString(MODIFIED_BY, modifiedBy);
    }

    /**
     * Sorts ascending by createdAt. Equal times give 0 even when the _id values differ.
     */
    @Override
    public int compareTo(@NonNull BaseModel another) {
        if(createdAt > another.createdAt) {
            return 1;
        } else if(createdAt < another.createdAt) {
            return -1;
        }

        return 0;
    }
}
