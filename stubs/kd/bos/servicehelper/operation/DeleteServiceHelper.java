/* Stand-in for the host platform's delete service: removes the stored rows that pass the filters. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        synchronized (DataStore.class) {
            List<DynamicObject> stored = DataStore.rows(entity);
            int before = stored.size();
            stored.removeIf(row -> DataStore.matches(row, filters));
            return before - stored.size();
        }
    }
}
