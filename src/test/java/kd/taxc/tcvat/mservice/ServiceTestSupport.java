/*
 * Loads the sample file before every test and gives subclasses helpers that fetch a service by
 * key, parse a JSON answer into a map, check a refusal and query the in-memory store by filters.
 */
package kd.taxc.tcvat.mservice;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.servicehelper.ServiceFactory;

/** Each test starts from the sample data file and reaches services as the host does, by key. */
public abstract class ServiceTestSupport {

    @Before
    public void loadSampleData() throws Exception {
        // load clears the store and restarts the id sequence before reading the file, so rows
        // saved by the previous test are gone.
        DataStore.load("stubs/data.json");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T service(String key) {
        // The cast is unchecked, so a wrong target type fails with a ClassCastException at the
        // caller's assignment.
        return (T) ServiceFactory.getService(key);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> json(String text) {
        return SerializationUtils.fromJsonString(text, Map.class);
    }

    /** The answer is a failure whose message holds part. */
    protected static void assertRefused(Map<String, Object> response, String part) {
        assertEquals(Boolean.FALSE, response.get("success"));
        String message = (String) response.get("message");
        assertTrue(message, message.contains(part));
    }

    protected static List<DynamicObject> rows(String entity, QFilter... filters) {
        // find hands back the stored rows themselves, so changing them changes what the services
        // read next.
        return DataStore.find(entity, filters);
    }

    protected static QFilter org(long org) {
        return new QFilter("org", "=", org);
    }
}
