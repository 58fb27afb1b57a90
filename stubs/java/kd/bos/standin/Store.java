// Stand-in for the platform (see README): the in-memory business data, filled from a data file,
// with its files, temporary files, caches, context and H2 database.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Pattern REFERENCE = Pattern.compile("@(\\w+):(.+)");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final Map<String, Path> TEMP_FILES = new HashMap<>();
    private static final Map<String, Map<String, String>> CACHES = new HashMap<>();
    private static JSONObject context = new JSONObject();
    private static Connection connection;
    private static Path tempRoot;
    private static long lastId;

    private Store() {
    }

    /** A reference of the data file, resolved once every object is loaded. */
    private static final class Reference {
        final String entity;
        final Object id;

        Reference(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    public static void load(Path dataFile) throws IOException, SQLException {
        ENTITIES.clear();
        FILES.clear();
        TEMP_FILES.clear();
        CACHES.clear();
        lastId = 0;
        JSONObject root = JSON.parseObject(Files.readString(dataFile), Feature.OrderedField);
        context = root.containsKey("context") ? root.getJSONObject("context") : new JSONObject();
        JSONObject entities = root.containsKey("entities") ? root.getJSONObject("entities") : new JSONObject();
        for (String entity : entities.keySet()) {
            for (Object item : entities.getJSONArray(entity)) {
                add(entity, toObject(type(entity), (JSONObject) item));
            }
        }
        for (List<DynamicObject> objects : ENTITIES.values()) {
            objects.forEach(Store::resolve);
        }
        lastId = Math.max(lastId, 100000000000L);
        if (connection != null) {
            connection.close();
        }
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement statement = connection.createStatement()) {
            for (Object sql : root.getJSONArray("sql") == null ? new JSONArray() : root.getJSONArray("sql")) {
                statement.execute((String) sql);
            }
        }
        JSONObject files = root.containsKey("files") ? root.getJSONObject("files") : new JSONObject();
        files.forEach((path, text) -> FILES.put(path, String.valueOf(text).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            object.set(field.getKey(), toValue(type, field.getKey(), field.getValue()));
        }
        return object;
    }

    private static Object toValue(DynamicObjectType type, String name, Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.isEmpty() || array.get(0) instanceof JSONObject) {
                DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(name));
                array.forEach(row -> entry.add(toObject(entry.getDynamicObjectType(), (JSONObject) row)));
                return entry;
            }
            return array.stream().map(item -> toValue(type, "", item)).collect(Collectors.toList());
        }
        if ("id".equals(name) && value instanceof Number) {
            lastId = Math.max(lastId, ((Number) value).longValue());
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = (String) value;
            Matcher reference = REFERENCE.matcher(text);
            if (reference.matches()) {
                return new Reference(reference.group(1), id(reference.group(2)));
            }
            try {
                if (DATE.matcher(text).matches()) {
                    return new SimpleDateFormat("yyyy-MM-dd").parse(text);
                }
                if (DATE_TIME.matcher(text).matches()) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
                }
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return value;
    }

    private static Object id(String text) {
        return text.matches("-?\\d+") ? Long.parseLong(text) : text;
    }

    private static void resolve(DynamicObject object) {
        for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof Reference) {
                Reference reference = (Reference) value;
                DynamicObject target = find(reference.entity, reference.id);
                if (target == null) {
                    throw new IllegalArgumentException("no " + reference.entity + " with id " + reference.id);
                }
                field.setValue(target);
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::resolve);
            }
        }
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    /** The stored objects of an entity, in the data file's order. */
    public static List<DynamicObject> all(String entity) {
        return ENTITIES.getOrDefault(entity, Collections.emptyList());
    }

    public static void add(String entity, DynamicObject object) {
        ENTITIES.computeIfAbsent(entity, k -> new ArrayList<>()).add(object);
    }

    /** The stored object with that id, or null. */
    public static DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        return all(entity).stream().filter(o -> Query.eq(o.getPkValue(), id)).findFirst().orElse(null);
    }

    /** Copies of the matching objects, sorted, at most top of them when top is positive. */
    public static DynamicObject[] select(String entity, QFilter[] filters, String orderBy, int top) {
        // The platform runs such filters as queries against its database, but here each loaded
        // object is tested in memory through Query.matches, so only the comparisons Query.test
        // handles can be used.
        List<DynamicObject> found = all(entity).stream()
                .filter(o -> Query.matches(o, Arrays.asList(filters), Collections.emptyMap()))
                .sorted(Query.order(orderBy))
                .limit(top > 0 ? top : Long.MAX_VALUE)
                .map(Store::copy)
                .collect(Collectors.toList());
        return found.toArray(new DynamicObject[0]);
    }

    /** A copy of the object and its entries; referenced objects are shared. */
    public static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.getDynamicObjectType());
        object.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = (DynamicObjectCollection) value;
                DynamicObjectCollection entryCopy = new DynamicObjectCollection(entry.getDynamicObjectType());
                entry.forEach(row -> entryCopy.add(copy(row)));
                value = entryCopy;
            }
            copy.set(name, value);
        });
        return copy;
    }

    public static long nextId() {
        return ++lastId;
    }

    public static JSONObject context() {
        return context;
    }

    public static Connection connection() {
        return connection;
    }

    /** The data file's files and the ones saved since, by path. */
    public static Map<String, byte[]> files() {
        return FILES;
    }

    public static Map<String, String> cache(String region) {
        return CACHES.computeIfAbsent(region, k -> new HashMap<>());
    }

    /** Writes the bytes to a temporary folder; the URL is relative to the context path. */
    public static String saveTempFile(String name, InputStream in) {
        try {
            if (tempRoot == null) {
                tempRoot = Files.createTempDirectory("standin-files");
            }
            String id = "tempfile-" + UUID.randomUUID();
            Path file = Files.createDirectories(tempRoot.resolve(id)).resolve(name == null || name.isEmpty() ? "file" : name);
            Files.write(file, in.readAllBytes());
            TEMP_FILES.put(id, file);
            return "tempfile/download.do?id=" + id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The local file of a temporary file URL, or null. */
    public static Path tempFile(String url) {
        int at = url == null ? -1 : url.indexOf("id=tempfile-");
        return at < 0 ? null : TEMP_FILES.get(url.substring(at + 3).split("&")[0]);
    }

    public static byte[] readTempFile(String url) {
        Path file = tempFile(url);
        if (file == null) {
            throw new IllegalStateException("no temporary file at " + url);
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
