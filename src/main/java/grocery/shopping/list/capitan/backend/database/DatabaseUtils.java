/*
 * Reads ActiveAndroid's cached table metadata for a model class and turns each mapped field into a
 * table-qualified column name, returned as a list or copied into a String array for callers that
 * need one.
 */
package grocery.shopping.list.capitan.backend.database;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

public class DatabaseUtils {

    private DatabaseUtils() {
    }

    public static String[] columnNamesArray(Class<? extends Model> oClass) {
        ArrayList<String> list = columnNames(oClass);
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    public static ArrayList<String> columnNames(Class<? extends Model> oClass) {
        TableInfo info = Cache.getTableInfo(oClass);
        Collection<Field> fields = info.getFields();
        ArrayList<String> list = new ArrayList<>(fields.size());
        for (Field field : fields) {
            String columnName = info.getColumnName(field);
            // Fields without a column name are skipped; every kept entry has the form
            // "table.column".
            if (columnName != null)
                list.add(info.getTableName() + "." + columnName);
        }
        return list;
    }
}
