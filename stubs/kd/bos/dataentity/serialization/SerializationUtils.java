// Stands in for the host platform: JSON text by fastjson, with sorted keys so the same object gives the same text. Read back, JSON
// arrays become Object[] and whole numbers Long, as the objects that were serialized held them.
package kd.bos.dataentity.serialization;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.MapSortField, SerializerFeature.SortField);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        Object plain = plain(JSON.parse(text));
        return plain instanceof Map<?, ?> m ? new JSONObject(new LinkedHashMap<>((Map<String, Object>) m)).toJavaObject(type)
                : type.cast(plain);
    }

    private static Object plain(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), plain(x)));
            return out;
        }
        if (v instanceof List<?> l) {
            return l.stream().map(SerializationUtils::plain).toArray();
        }
        return v instanceof Integer || v instanceof BigInteger ? ((Number) v).longValue() : v;
    }
}
