/*
 * Stand-in for the host platform: bill conversion by a rule of the target entity's metadata
 * ("convertRules": rule id to {"source": entity, "fields": {target path: source path or 'text'}}).
 * Each selected source bill gives one target bill: same-named header fields and same-named entry
 * rows are copied (not id, seq, billno, billstatus), then the rule's field map is applied; where
 * the selected rows name entry rows, only those rows of that entry are taken. Sub-entry rows are
 * copied under their rows the same way.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import standin.Meta;
import standin.Paths;
import standin.Store;

public class ConvertServiceHelper {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "seq", "billno", "billstatus");

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rules = Meta.of(args.getTargetEntityNumber()).json().getJSONObject("convertRules");
        JSONObject rule = rules == null ? null : rules.getJSONObject(args.getRuleId());
        if (rule == null || !rule.getString("source").equals(args.getSourceEntityNumber())) {
            result.setSuccess(false);
            result.setMessage("no conversion rule " + args.getRuleId() + " from " + args.getSourceEntityNumber()
                    + " to " + args.getTargetEntityNumber());
            return result;
        }
        Map<Object, Set<Object>> entryIds = new LinkedHashMap<>();
        String selectedEntry = null;
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> ids = entryIds.computeIfAbsent(row.getPrimaryKeyValue(), k -> new HashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                ids.add(row.getEntryPrimaryKeyValue());
                selectedEntry = row.getEntryEntityKey();
            }
        }
        for (Map.Entry<Object, Set<Object>> bill : entryIds.entrySet()) {
            DynamicObject source = Store.get().loadById(args.getSourceEntityNumber(), bill.getKey());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("no " + args.getSourceEntityNumber() + " " + bill.getKey());
                return result;
            }
            DynamicObject target = new DynamicObject(Meta.of(args.getTargetEntityNumber()).type());
            Store.applyDefaults(target);
            convert(rule.getJSONObject("fields"), source, source, target, null, selectedEntry, bill.getValue());
            result.getTargets().add(target);
        }
        return result;
    }

    /** Copies one source object (the bill, or an entry row in the context) into the target. */
    private static void convert(JSONObject fields, DynamicObject bill, DynamicObject source, DynamicObject target,
            String entry, String selectedEntry, Set<Object> selectedIds) {
        DynamicObjectType sourceType = source.getDataEntityType();
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            IDataEntityProperty from = sourceType.getProperty(p.getName());
            if (p instanceof EntryProp && from instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    if (p.getName().equals(selectedEntry) && !selectedIds.contains(row.getPkValue())) {
                        continue;
                    }
                    DynamicObject targetRow = target.getDynamicObjectCollection(p.getName()).addNew();
                    Store.applyDefaults(targetRow);
                    convert(fields, bill, row, targetRow, p.getName(), selectedEntry, selectedIds);
                }
            } else if (!(p instanceof EntryProp) && from != null && !(from instanceof EntryProp) && !NOT_COPIED.contains(p.getName())) {
                target.set(p.getName(), source.get(p.getName()));
            }
        }
        for (String key : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            int dot = key.indexOf('.');
            String targetEntry = dot < 0 ? null : key.substring(0, dot);
            if (targetEntry == null ? entry == null : targetEntry.equals(entry)) {
                target.set(key.substring(dot + 1), value(fields.getString(key), bill, entry, source));
            }
        }
    }

    /** A quoted text, or the value at a path of the source bill (entry paths through the row in hand). */
    private static Object value(String path, DynamicObject bill, String entry, DynamicObject row) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        if (entry != null && path.startsWith(entry + ".")) {
            return Paths.value(row, path.substring(entry.length() + 1), null);
        }
        return Paths.value(bill, path, entry == null ? null : Collections.singletonMap(entry, row));
    }
}
