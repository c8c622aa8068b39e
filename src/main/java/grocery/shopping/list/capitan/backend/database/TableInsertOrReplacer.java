/*
 * Bulk-writes model objects with multi-row INSERT OR REPLACE statements that are built once in the
 * constructor and run later by execute. The constructor collects the class's public fields
 * carrying both @Column and @Expose. It then splits the objects into groups small enough that each
 * statement has at most ARGUMENTS_LIMIT placeholders, and turns each group into SQL text plus a
 * flat argument array. execute runs every stored statement in order inside one transaction.
 */
package grocery.shopping.list.capitan.backend.database;

import android.util.Log;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TableInsertOrReplacer {

    private static final String TAG = TableInsertOrReplacer.class.getSimpleName();

    /**
     * Upper bound on "?" placeholders per statement; the group size is derived from it in
     * splitObjectsByLimit.
     */
    private static final int ARGUMENTS_LIMIT = 999;

    /**
     * One entry per group: the SQL with placeholders and the field values bound to them in order.
     */
    private final List<Pair<String, Object[]>> queries;

    public TableInsertOrReplacer(Class<? extends Model> type, List<? extends Model> objects) throws Exception {
        Log.d(TAG, type.getSimpleName() + " updater initializing");
        ArrayList<Field> fields = findFields(type);
        List<List<? extends Model>> groupsOfObjects = splitObjectsByLimit(fields, objects, ARGUMENTS_LIMIT);
        queries = new ArrayList<>(groupsOfObjects.size());
        for (List<? extends Model> groupsOfObject : groupsOfObjects) {
            queries.add(generateQuery(fields, type, groupsOfObject));
        }
        Log.d(TAG, type.getSimpleName() + " updater initialize complete");
    }

    /**
     * Joins a transaction the caller already opened and leaves committing and ending it to that
     * caller. Otherwise it opens its own and marks it successful only after every query ran, so an
     * exception ends it without that mark.
     */
    public void execute() {
        boolean inTransaction = ActiveAndroid.inTransaction();
        try {
            if (!inTransaction)
                ActiveAndroid.beginTransaction();

            for (Pair<String, Object[]> query : queries) {
                Log.d(TAG, "Executing group, count of arguments:" + query.second.length);
                executeQuery(query.first, query.second);
            }

            if (!inTransaction)
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            if (!inTransaction)
                ActiveAndroid.endTransaction();
        }
    }

    /**
     * With 10 fields and a limit of 999, objectsPerGroup is 99, and 250 objects give ceil(250/99)
     * = 3 groups of 99, 99 and 52. An empty list gives zero groups, so execute then runs nothing.
     */
    private List<List<? extends Model>> splitObjectsByLimit(List<Field> fields, List<? extends Model> objects, int limit) {
        int objectsPerGroup = limit / getCountOfArguments(fields);
        int count = (int) Math.ceil((float) objects.size() / (float) objectsPerGroup);
        Log.d(TAG, "Object count=" + objects.size() + ", splitting to " + count + " groups");
        List<List<? extends Model>> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int offset = i * objectsPerGroup;
            int groupSize = Math.min(objects.size() - offset, objectsPerGroup);
            List<Model> groupObjects = new ArrayList<>(groupSize);
            groupObjects.addAll(objects.subList(offset, offset + groupSize));
            result.add(groupObjects);
        }
        return result;
    }

    /**
     * getFields returns public fields, inherited ones included; only those with both annotations
     * become columns, in reflection order, which fixes the column and argument order used
     * everywhere else.
     */
    private ArrayList<Field> findFields(Class<? extends Model> type) {
        Field[] declaredFields = type.getFields();
        ArrayList<Field> fields = new ArrayList<>(declaredFields.length);
        for (Field field : declaredFields) {
            Expose expose = field.getAnnotation(Expose.class);
            Column column = field.getAnnotation(Column.class);
            if (column != null && expose != null)
                fields.add(field);
        }
        return fields;
    }

    private Field excludeId(ArrayList<Field> fields, String columnIdName) throws Exception {
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Column column = field.getAnnotation(Column.class);
            if (column.name().equals(columnIdName)) {
                return fields.remove(i);
            }
        }
        throw new Exception("No " + columnIdName + " field found!");
    }


    // Builds one multi-row INSERT OR REPLACE statement with positional arguments for the given objects
    private Pair<String, Object[]> generateQuery(ArrayList<Field> fields, Class<? extends Model> type, List<? extends Model> objects) throws IllegalAccessException {
        Object[] arguments = new Object[getCountOfArguments(fields, objects)];
        int argumentsIndex = 0;
        // For fields a and b and two objects the text becomes "INSERT or REPLACE into T (a,b)
        // values (?,?),(?,?)"; each list is built with a leading comma that replaceFirst then
        // strips.
        String rawQuery = "INSERT or REPLACE into " + Cache.getTableName(type) + " (";
        for (Field field : fields) {
            rawQuery += "," + field.getAnnotation(Column.class).name();
        }
        rawQuery = rawQuery.replaceFirst(",", "");
        rawQuery += ") values ";
        String oneEntity = "(" + Strings.repeat(",?", fields.size()).replaceFirst(",", "") + ")";
        rawQuery += Strings.repeat("," + oneEntity, objects.size()).replaceFirst(",", "");

        // Values are filled object by object and field by field, matching the placeholder order
        // above; field.get reads each value by reflection.
        for (Model object : objects) {
            for (Field field : fields) {
                arguments[argumentsIndex++] = field.get(object);
            }
        }

        return new Pair<>(rawQuery, arguments);
    }

    private void executeQuery(String rawSql, Object[] arguments) {
        Cache.openDatabase().execSQL(rawSql, arguments);
    }

    private int getCountOfArguments(List<Field> fields) {
        return fields.size();
    }

    private int getCountOfArguments(List<Field> fields, List<? extends Model> objects) {
        return getCountOfArguments(fields) * objects.size();
    }

}
