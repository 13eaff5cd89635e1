// Stands in for the host platform: application caches kept in memory for the whole run (emptied when the host loads a data file).
package kd.bos.entity.cache;

import java.util.Map;

import kd.bos.host.Host;

public class AppCache {
    public static IAppCache get(String name) {
        Map<String, Object> map = Host.cache(name);
        return new IAppCache() {
            public <T> T get(String key, Class<T> type) {
                return type.cast(map.get(key));
            }

            public void put(String key, Object value) {
                map.put(key, value);
            }

            public void remove(String key) {
                map.remove(key);
            }
        };
    }
}
