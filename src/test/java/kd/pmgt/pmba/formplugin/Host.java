package kd.pmgt.pmba.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.FormView;
import kd.bos.standin.Store;

/**
 * Opens a form through the stand-in's host, as the runner does, and reads the state it prints.
 */
final class Host {
    static final Path SAMPLE = Paths.get("stubs/data/sample.json");

    private Host() {
    }

    /** Opens the form on a data file; each param is NAME=VALUE. */
    static FormView open(Path data, String formId, String... params) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Store.load(data);
        Map<String, Object> customParams = new LinkedHashMap<>();
        for (String param : params) {
            customParams.put(param.split("=", 2)[0], param.split("=", 2)[1]);
        }
        return FormView.open(formId, customParams);
    }

    static FormView dashboard(Path data) throws Exception {
        return open(data, "pmba_projectkanban", "proAppId=1001");
    }

    static FormView monitor(Path data) throws Exception {
        return open(data, "pmba_stagebudgetmonitor");
    }

    /** The sample data with a change, written as a data file of its own. */
    static Path sampleWith(Consumer<JSONObject> change) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(SAMPLE), Feature.OrderedField);
        change.accept(data);
        Path file = Files.createTempFile("data", ".json");
        Files.writeString(file, data.toJSONString());
        return file;
    }

    /** The objects of an entity in a data file. */
    static JSONArray objects(JSONObject data, String entity) {
        return data.getJSONObject("entities").getJSONArray(entity);
    }

    /** The object of an entity with that id. */
    static JSONObject object(JSONObject data, String entity, long id) {
        return (JSONObject) objects(data, entity).stream()
                .filter(o -> ((JSONObject) o).getLongValue("id") == id).findFirst().orElseThrow();
    }

    /** A value of a state by a dotted path; a number indexes a list. */
    static Object at(Object state, String path) {
        Object value = state;
        for (String key : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = value instanceof List ? ((List<?>) value).get(Integer.parseInt(key)) : ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    static BigDecimal number(Object state, String path) {
        Object value = at(state, path);
        return value == null ? null : new BigDecimal(value.toString());
    }

    static int size(Object state, String path) {
        Object value = at(state, path);
        return value == null ? 0 : value instanceof List ? ((List<?>) value).size() : ((Map<?, ?>) value).size();
    }
}
