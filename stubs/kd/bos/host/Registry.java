// Stands in for the host platform: reads the module's metadata under registry/ on the class path
// (operations.json, aliases.json, references.json, push/<source>-<target>.json).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Registry {
    private static final Map<String, JSONObject> FILES = new HashMap<>();

    private Registry() {
    }

    /** The file's JSON object, or null when the file is absent. */
    public static synchronized JSONObject file(String name) {
        return FILES.computeIfAbsent(name, n -> {
            try (InputStream in = Registry.class.getClassLoader().getResourceAsStream("registry/" + n)) {
                return in == null ? null
                        : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read registry/" + n, e);
            }
        });
    }

    private static JSONObject obj(JSONObject o, String key) {
        return o == null || key == null ? null : o.getJSONObject(key);
    }

    /** The entity whose table an entity shares (aliases.json), else the entity itself. */
    public static String table(String entity) {
        JSONObject aliases = file("aliases.json");
        String t = aliases == null || entity == null ? null : aliases.getString(entity);
        return t == null ? entity : t;
    }

    /** The registry row of an operation, looked up under the entity, then under the entity whose table it shares. */
    public static JSONObject operation(String entity, String op) {
        JSONObject ops = file("operations.json");
        JSONObject row = obj(obj(ops, entity), op);
        return row != null ? row : obj(obj(ops, table(entity)), op);
    }

    /** references.json: entity -> field (or entry.field) -> referenced entity; "*" names fields of any entity. */
    public static String refEntity(String entity, String key, String field) {
        JSONObject refs = file("references.json");
        for (String e : new String[]{entity, table(entity)}) {
            JSONObject m = obj(refs, e);
            if (m != null && m.getString(key) != null) {
                return m.getString(key);
            }
        }
        JSONObject any = obj(refs, "*");
        return any == null ? null : any.getString(field);
    }

    public static JSONObject pushRule(String source, String target) {
        return file("push/" + source + "-" + target + ".json");
    }
}
