/*
 * Stand-in for the host platform: reads the forms' and entities' metadata, one JSON file per id
 * under metadata/ on the class path, and builds the entity types from it.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {

    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final JSONObject json;
    private MainEntityType type;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** The metadata of a form or entity id, or null when there is none. */
    public static Meta find(String id) {
        if (id == null) {
            return null;
        }
        Meta meta = CACHE.get(id);
        if (meta != null) {
            return meta;
        }
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = readAll(in);
            meta = new Meta(id, JSON.parseObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + id, e);
        }
        CACHE.put(id, meta);
        return meta;
    }

    public static Meta of(String id) {
        Meta meta = find(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return meta;
    }

    /** Every id that has metadata on the class path. */
    public static List<String> allIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        ids.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        Collections.sort(ids);
        return ids;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String getId() {
        return id;
    }

    public JSONObject json() {
        return json;
    }

    /** bill, base, list, form or entity. */
    public String kind() {
        return json.getString("kind") == null ? "form" : json.getString("kind");
    }

    /** The id of the entity whose data the form shows. */
    public String entityId() {
        return json.getString("entity") == null ? id : json.getString("entity");
    }

    /** True when the entity's rows are kept in the store. */
    public boolean stored() {
        return !"form".equals(kind()) && !"list".equals(kind());
    }

    public List<String> plugins() {
        return strings("plugins");
    }

    public List<String> listPlugins() {
        return strings("listPlugins");
    }

    private List<String> strings(String key) {
        JSONArray array = json.getJSONArray(key);
        List<String> result = new ArrayList<>();
        if (array != null) {
            for (Object o : array) {
                result.add(o.toString());
            }
        }
        return result;
    }

    /** Declared controls: key to stand-in control type. */
    public Map<String, String> controls() {
        Map<String, String> result = new LinkedHashMap<>();
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                result.put(key, controls.getString(key));
            }
        }
        return result;
    }

    /** The fields that the metadata marks required ({"required": true}), its entries' too. */
    public List<String> requiredFields() {
        List<String> result = new ArrayList<>();
        required(json, result);
        return result;
    }

    private static void required(JSONObject spec, List<String> result) {
        JSONObject fields = spec.getJSONObject("fields");
        for (String name : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            if (fields.get(name) instanceof JSONObject && Boolean.TRUE.equals(fields.getJSONObject(name).getBoolean("required"))) {
                result.add(name);
            }
        }
        JSONObject entries = spec.getJSONObject("entries");
        for (String name : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            required(entries.getJSONObject(name), result);
        }
    }

    /** The operation type of a key (save, submit, audit, ...), or null for a plain operation. */
    public String operationType(String key) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.getString(key);
    }

    /** The status field of the entity: billstatus for bills, status for base data, or null. */
    public String statusField() {
        if (json.containsKey("statusField")) {
            return json.getString("statusField");
        }
        MainEntityType t = type();
        if (t.getProperty("billstatus") != null) {
            return "billstatus";
        }
        return t.getProperty("status") != null ? "status" : null;
    }

    /** The entity type of this metadata's own fields (for a form: its entity's, when it has none). */
    public synchronized MainEntityType type() {
        if (type == null) {
            if (!json.containsKey("fields") && !json.containsKey("entries") && !entityId().equals(id)) {
                type = of(entityId()).type();
                return type;
            }
            MainEntityType t = "bill".equals(kind()) ? new BillEntityType(entityId()) : new MainEntityType(entityId());
            if (t instanceof BillEntityType) {
                ((BillEntityType) t).setMainOrg(json.getString("mainOrg"));
            }
            t.setTable(json.getString("table") == null ? "t_" + entityId() : json.getString("table"));
            t.setKeyColumn(json.getString("key") == null ? "fid" : json.getString("key"));
            addFields(t, json, "fid".equals(t.getKeyColumn()) ? "fid" : t.getKeyColumn(), false);
            type = t;
        }
        return type;
    }

    private static void addFields(DynamicObjectType t, JSONObject spec, String keyColumn, boolean entry) {
        DynamicProperty idProp = new DynamicSimpleProperty("id");
        idProp.setKind("text".equals(spec.getString("idType")) ? "text" : "long");
        idProp.setColumn(keyColumn);
        t.addProperty(idProp);
        if (entry) {
            DynamicProperty seq = new DynamicSimpleProperty("seq");
            seq.setKind("int");
            seq.setColumn("fseq");
            t.addProperty(seq);
        }
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                t.addProperty(field(name, fields.get(name)));
            }
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject entrySpec = entries.getJSONObject(name);
                EntryType itemType = new EntryType(name);
                itemType.setParent(t);
                String parentKey = t.getKeyColumn();
                String defaultKey = t instanceof EntryType ? "fdetailid" : "fentryid";
                itemType.setTable(entrySpec.getString("table") == null ? t.getTable() + "_" + name : entrySpec.getString("table"));
                if (Boolean.FALSE.equals(entrySpec.getBoolean("stored"))) {
                    itemType.setTable(null);
                }
                itemType.setKeyColumn(entrySpec.getString("key") == null ? defaultKey : entrySpec.getString("key"));
                itemType.setParentColumn(entrySpec.getString("parent") == null ? parentKey : entrySpec.getString("parent"));
                addFields(itemType, entrySpec, itemType.getKeyColumn(), true);
                EntryProp prop = new EntryProp();
                prop.setName(name);
                prop.setKind("entry");
                prop.setItemType(itemType);
                t.addProperty(prop);
            }
        }
    }

    /** A field from its spec: "text", "int", "basedata:bos_org" or {"type":..., "ref":..., "column":..., "default":..., "required":...}. */
    private static DynamicProperty field(String name, Object spec) {
        JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? obj.getString("type") : spec.toString();
        String ref = obj.getString("ref");
        int colon = kind.indexOf(':');
        if (colon > 0) {
            ref = kind.substring(colon + 1);
            kind = kind.substring(0, colon);
        }
        DynamicProperty prop = Properties.create(kind);
        prop.setName(name);
        prop.setKind(kind);
        prop.setRefEntity(ref);
        prop.setColumn(obj.getString("column") == null ? "f" + name : obj.getString("column"));
        prop.setDefaultValue(obj.get("default") == null && "bool".equals(kind) ? Boolean.FALSE : obj.get("default"));
        prop.setDisplayName(obj.getString("name"));
        return prop;
    }

    /** Property classes per field type. */
    static final class Properties {

        private Properties() {
        }

        static DynamicProperty create(String kind) {
            switch (kind) {
                case "basedata":
                    return new BasedataProp();
                case "mulbasedata":
                    return new MulBasedataProp();
                default:
                    return new FieldProp();
            }
        }
    }
}
