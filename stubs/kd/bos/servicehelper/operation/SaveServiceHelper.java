/* Stand-in for the host platform's save service: stores rows, giving an id where none, replacing a row of the same id. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] rows) {
        synchronized (DataStore.class) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == 0L) {
                    row.set("id", DataStore.nextId());
                }
                List<DynamicObject> stored = DataStore.rows(row.getDataEntityType().getName());
                int index = 0;
                while (index < stored.size() && stored.get(index).getLong("id") != row.getLong("id")) {
                    index++;
                }
                if (index < stored.size()) {
                    stored.set(index, row);
                } else {
                    stored.add(row);
                }
            }
        }
        return rows;
    }
}
