/*
 * Batch-updates many rows of an ActiveAndroid model table with as few SQL statements as the
 * bound-argument cap allows. The constructor gathers the public fields that carry both Column and
 * Expose and takes the id field out of that list. It then splits the objects into groups that stay
 * under the cap and prebuilds one UPDATE per group, of the form SET col=CASE id WHEN ? THEN ? ...
 * END ... WHERE id IN (...), together with its arguments. execute() later runs those prepared
 * statements in order inside one transaction.
 */
package grocery.shopping.list.capitan.backend.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Update;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TableUpdater {
    private static final String TAG = TableUpdater.class.getSimpleName();
    /**
     * Cap on bound arguments per statement; splitObjectsByLimit sizes groups so that each group's
     * argument array stays at or below this number.
     */
    private static final int ARGUMENTS_LIMIT = 999;
    /**
     * One entry per group, holding the SQL text and its positional arguments in the same order as
     * the placeholders.
     */
    private final List<Pair<String, Object[]>> queries;

    public TableUpdater(Class<? extends Model> type, String columnIdName, List<? extends Model> objects) throws Exception {
        Log.d(TAG, type.getSimpleName() + " updater initializing");
        ArrayList<Field> fields = findFields(type);
        // The id must be removed before splitting, because the per-object argument count (two per
        // remaining field plus one for WHERE) must match what generateQuery binds.
        Field fieldId = excludeId(fields, columnIdName);
        List<List<? extends Model>> groupsOfObjects = splitObjectsByLimit(fields, objects, ARGUMENTS_LIMIT);
        this.queries = new ArrayList<>(groupsOfObjects.size());

        for (List<? extends Model> groupsOfObject : groupsOfObjects) {
            this.queries.add(generateQuery(fieldId, fields, type, groupsOfObject));
        }

        Log.d(TAG, type.getSimpleName() + " updater initialize complete");
    }

    public void execute() {
        // If the caller already holds a transaction, this method neither begins, marks successful
        // nor ends it, so the commit stays with the caller.
        boolean inTransaction = ActiveAndroid.inTransaction();

        try {
            if (!inTransaction) {
                ActiveAndroid.beginTransaction();
            }

            for (Pair<String, Object[]> query : this.queries) {
                Log.d(TAG, "Executing group, count of arguments:" + query.second.length);
                executeQuery(query.first, query.second);
            }

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * @return list of list of model objects. One group can be updated with one query.
     */
    private List<List<? extends Model>> splitObjectsByLimit(List<Field> fields, List<? extends Model> objects, int limit) {
        // Example: with 4 non-id fields each object needs 9 arguments, so 999 / 9 gives 111
        // objects per group.
        int objectsPerGroup = limit / getCountOfArguments(fields);
        // Float ceiling: 250 objects at 111 per group give 3 groups, and an empty list gives 0
        // groups and no queries.
        int count = (int) Math.ceil(((float) objects.size()) / objectsPerGroup);
        Log.d(TAG, "Object count=" + objects.size() + ", splitting to " + count + " groups");
        List<List<? extends Model>> result = new ArrayList<>(count);

        for (int groupIndex = 0; groupIndex < count; groupIndex++) {
            int listOffset = groupIndex * objectsPerGroup;
            // Every group holds objectsPerGroup objects except the last, which takes the remainder
            // (28 in the 250-object example).
            int groupSize = Math.min(objects.size() - listOffset, objectsPerGroup);
            List<Model> groupObjects = new ArrayList<>(groupSize);
            // Copies the range into a new list so that each group does not stay a view over the
            // caller's list.
            groupObjects.addAll(objects.subList(listOffset, listOffset + groupSize));
            result.add(groupObjects);
        }

        return result;
    }

    private ArrayList<Field> findFields(Class<? extends Model> type) {
        // getFields returns only public fields, inherited ones included, so non-public columns are
        // never updated.
        Field[] allFields = type.getFields();
        ArrayList<Field> fields = new ArrayList<>(allFields.length);
        boolean isExpose;
        boolean isColumn;

        for (Field field : allFields) {
            isExpose = field.getAnnotation(Expose.class) != null;
            isColumn = field.getAnnotation(Column.class) != null;
            if (isColumn && isExpose) {
                fields.add(field);
            }
        }

        return fields;
    }

    /**
     * Removes the id field from the given fields.
     *
     * @return field of id
     */
    private Field excludeId(ArrayList<Field> fields, String columnIdName) throws Exception {
        Field field;
        Column column;

        // Matches on the Column annotation's name rather than the Java field name, and removes the
        // match from the caller's list in place.
        for (int i = 0; i < fields.size(); i++) {
            field = fields.get(i);
            column = field.getAnnotation(Column.class);
            if (column.name().equals(columnIdName)) {
                return fields.remove(i);
            }
        }

        throw new Exception("No " + columnIdName + " field found!");
    }

    private Pair<String, Object[]> generateQuery(Field fieldId, ArrayList<Field> fields, Class<? extends Model> type,
                                                 List<? extends Model> objects) throws IllegalAccessException {
        int argumentsIndex = 0;
        // Sized at exactly objects times (2 * fields + 1) and filled strictly in the order the
        // placeholders appear in the SQL.
        final Object[] arguments = new Object[getCountOfArguments(fields, objects)];

        final String columnIdName = fieldId.getAnnotation(Column.class).name();
        String rawQuery = new Update(type).toSql() + " SET ";

        String columnNameField;

        for (int i = 0; i < fields.size(); i++) {
            columnNameField = fields.get(i).getAnnotation(Column.class).name();
            String buffer = columnNameField + "=CASE " + columnIdName;

            // For fields a and b and objects with ids 1 and 2, the arguments become
            // [1,a1,2,a2,1,b1,2,b2] and the WHERE ids come after them.
            for (Model object : objects) {
                arguments[argumentsIndex++] = fieldId.get(object);
                arguments[argumentsIndex++] = fields.get(i).get(object);
            }

            buffer += Strings.repeat(" WHEN ? THEN ?", objects.size());
            buffer += " END";

            if (i < fields.size() - 1) {
                buffer += ",";
            }

            rawQuery += buffer;
        }

        // The ids for the IN list come last, matching the placeholders appended after all CASE
        // clauses.
        for (Model object : objects) {
            arguments[argumentsIndex++] = fieldId.get(object);
        }

        String ids = Strings.repeat(",?", objects.size());
        // Turns ",?,?,?" into "?,?,?" for the IN list.
        ids = ids.replaceFirst(",", "");
        rawQuery += " WHERE " + columnIdName + " IN (" + ids + ")";

        return new Pair<>(rawQuery, arguments);
    }

    private void executeQuery(String rawSql, Object[] arguments) {
        SQLiteDatabase db = Cache.openDatabase();
        db.execSQL(rawSql, arguments);
    }

    /**
     * For 1 model it's 2 * fieldsCount + 1 because data will be in case statement twice and once in where statement.
     */
    private int getCountOfArguments(List<Field> fields) {
        return fields.size() * 2 + 1;
    }

    private int getCountOfArguments(List<Field> fields, List<? extends Model> objects) {
        // Total arguments for one group, which is the length of the array generateQuery fills.
        return getCountOfArguments(fields) * objects.size();
    }
}
