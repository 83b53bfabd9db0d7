/*
 * Stand-in for the host platform: fills the store from a seed, {"user": id, "org": id,
 * "data": {"entity id": [rows]}}, each row saved through the ORM stand-in, and signs in.
 */
package standin;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Seed {

    private Seed() {
    }

    /** Empties the store, saves the seed's rows and signs in as its user and org. */
    public static void load(String json) {
        JSONObject seed = JSON.parseObject(json);
        Host.reset(seed.getLongValue("user"), seed.getLongValue("org"));
        JSONObject data = seed.getJSONObject("data");
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            for (Object row : (JSONArray) entity.getValue()) {
                Store.get().save(Store.get().fromJson(Meta.of(entity.getKey()).type(), (JSONObject) row));
            }
        }
    }
}
