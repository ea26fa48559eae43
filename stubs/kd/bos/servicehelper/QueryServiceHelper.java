/*
 * Stand-in for the host platform's query service: selected fields of the stored rows that pass the
 * filters, as new rows; "path [as alias]", an "entry.field" path giving one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("(?i)\\s+as\\s+");
            String path = pathAndAlias[0].trim();
            fields.add(new String[]{path, pathAndAlias.length > 1 ? pathAndAlias[1].trim() : path.substring(path.lastIndexOf('.') + 1)});
        }
        List<Object[]> sorted = new ArrayList<>();
        for (DynamicObject row : DataStore.find(entity, filters)) {
            String entry = entryOf(row, fields);
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            for (int i = 0; i < (entry == null ? 1 : entryRows.size()); i++) {
                DynamicObject entryRow = entry == null ? null : entryRows.get(i);
                DynamicObject result = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                for (String[] field : fields) {
                    result.set(field[1], read(row, entry, entryRow, field[0]));
                }
                // This stub reads the whole orderBy text as one field path and sorts ascending
                // with nulls first, unlike the platform's query, which takes several fields with
                // asc or desc. Here "billno desc" matches no field, so every key is null and the
                // stable sort leaves rows in store order.
                sorted.add(new Object[]{orderBy == null ? null : read(row, entry, entryRow, orderBy.trim()), result});
            }
        }
        if (orderBy != null) {
            sorted.sort(Comparator.comparing(pair -> (Comparable<Object>) pair[0], Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        DynamicObjectCollection results = new DynamicObjectCollection();
        for (Object[] pair : sorted) {
            results.add((DynamicObject) pair[1]);
        }
        return results;
    }

    /** The entry collection a selected path starts with, if any. */
    private static String entryOf(DynamicObject row, List<String[]> fields) {
        for (String[] field : fields) {
            String first = field[0].split("\\.")[0];
            if (field[0].contains(".") && row.get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    private static Object read(DynamicObject row, String entry, DynamicObject entryRow, String path) {
        String[] parts = path.split("\\.");
        Object value = parts[0].equals(entry) ? entryRow : row.get(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            value = value instanceof DynamicObject ? ((DynamicObject) value).get(parts[i]) : null;
        }
        return value;
    }
}
