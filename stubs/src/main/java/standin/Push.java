/*
 * Stand-in for the host platform: bill conversion by a rule in the source entity's metadata,
 * "push": {"<target entity>": {"<target path>": "<source path>", ...}}. Same-named fields and
 * entries are copied (ids, sequence and status aside); the rule maps the others, a header field
 * from a header path, an entry field ("entry.field") from the same entry row's field.
 */
package standin;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public final class Push {

    private Push() {
    }

    /** The new target object made from the source by the rule (not saved). */
    public static DynamicObject convert(DynamicObject source, String targetEntity) {
        Meta sourceMeta = Meta.of(source.getDataEntityType().getName());
        JSONObject push = sourceMeta.json().getJSONObject("push");
        JSONObject rule = push == null ? null : push.getJSONObject(targetEntity);
        if (rule == null) {
            throw new IllegalStateException("no conversion rule from " + sourceMeta.getId() + " to " + targetEntity);
        }
        Meta targetMeta = Meta.of(targetEntity);
        DynamicObject target = new DynamicObject(targetMeta.type());
        Store.applyDefaults(target);
        copy(source, target, rule, null, targetMeta.statusField());
        return target;
    }

    private static void copy(DynamicObject source, DynamicObject target, JSONObject rule, String entry, String statusField) {
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || name.equals(statusField)
                    || source.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    DynamicObject added = target.getDynamicObjectCollection(name).addNew();
                    Store.applyDefaults(added);
                    copy(row, added, rule, name, statusField);
                }
            } else if (!(source.getDataEntityType().getProperty(name) instanceof EntryProp)) {
                target.set(name, source.get(name));
            }
        }
        for (Map.Entry<String, Object> map : rule.entrySet()) {
            String path = map.getKey();
            int dot = path.lastIndexOf('.');
            String ruleEntry = dot < 0 ? null : path.substring(0, dot);
            if (ruleEntry == null ? entry == null : ruleEntry.equals(entry)) {
                String from = map.getValue().toString();
                target.set(path.substring(dot + 1), source.get(from.substring(from.lastIndexOf('.') + 1)));
            }
        }
    }
}
