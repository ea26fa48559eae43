/*
 * Stand-in for the host platform's database: the rows of each entity in memory, in insertion order,
 * loaded from and saved to a JSON data file of the form { "entity": [ {row}, ... ] }.
 */
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static synchronized List<DynamicObject> rows(String entity) {
        return ENTITIES.computeIfAbsent(entity, name -> new ArrayList<>());
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, filters)) {
                found.add(row);
            }
        }
        return found;
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized void clear() {
        ENTITIES.clear();
        SEQUENCE.set(0);
    }

    public static void load(String jsonFile) throws IOException {
        loadJson(new String(java.nio.file.Files.readAllBytes(new File(jsonFile).toPath()), "UTF-8"));
    }

    public static synchronized void loadJson(String json) throws IOException {
        clear();
        Iterator<Map.Entry<String, JsonNode>> entities = SerializationUtils.mapper().readTree(json).fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> entity = entities.next();
            for (JsonNode row : entity.getValue()) {
                rows(entity.getKey()).add((DynamicObject) convert(entity.getKey(), row));
            }
        }
    }

    public static synchronized void save(String jsonFile) throws IOException {
        SerializationUtils.mapper().writerWithDefaultPrettyPrinter().writeValue(new File(jsonFile), ENTITIES);
    }

    private static Object convert(String name, JsonNode node) {
        if (node.isObject()) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(name));
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                row.set(field.getKey(), convert(field.getKey(), field.getValue()));
            }
            if (row.get("id") instanceof Long) {
                SEQUENCE.accumulateAndGet(row.getLong("id"), Math::max);
            }
            return row;
        }
        if (node.isArray()) {
            List<Object> items = new ArrayList<>();
            for (JsonNode item : node) {
                items.add(convert(name, item));
            }
            return new DynamicObjectCollection((List) items);
        }
        if (node.isFloatingPointNumber()) {
            return new BigDecimal(node.asText());
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isNull()) {
            return null;
        }
        String text = node.asText();
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return text;
    }
}
