/*
 * Stand-in for the host platform: what the operations of the metadata's types do. save, submit,
 * audit and unaudit check the fields that must be filled, set the status and store the data;
 * delete removes it; new and refresh reload the form; close closes it. Any other key is a plain
 * operation that succeeds and changes nothing. On a list they apply to the selected rows.
 * newentry:<entry> adds a row to the entry, deleteentry:<entry> deletes its selected rows (else its
 * current row); push:<target>:<rule> converts the bill (a list: its selected rows) by the rule and
 * opens the target bill made, new and not saved.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class Operations {

    /** The operation types that write to the store. */
    private static final List<String> STORED = Arrays.asList("save", "submit", "audit", "unaudit", "delete");

    private Operations() {
    }

    static OperationResult run(FormView view, String type) {
        OperationResult result = new OperationResult();
        String[] typed = type.split(":");
        if ("push".equals(typed[0]) && typed.length > 1) {
            return push(view, typed[1], typed[2], result);
        }
        if ("newentry".equals(typed[0]) && typed.length > 1) {
            view.getModel().createNewEntryRow(typed[1]);
            return result;
        }
        if ("deleteentry".equals(typed[0]) && typed.length > 1) {
            int[] rows = ((EntryGrid) view.getControl(typed[1])).getSelectRows();
            int current = view.getModel().getEntryCurrentRowIndex(typed[1]);
            view.deleteRows(typed[1], rows.length > 0 ? rows : current < 0 ? new int[0] : new int[] {current});
            return result;
        }
        if (view instanceof ListView) {
            // a plain operation (no stored type) succeeds for every selected row
            boolean plain = !STORED.contains(type);
            for (ListSelectedRow row : ((ListView) view).getSelectedRows()) {
                DynamicObject obj = Store.get().loadById(view.getMeta().entityId(), row.getPrimaryKeyValue());
                if (obj != null && (plain || store(view.getMeta(), obj, type))) {
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
            }
            return result;
        }
        DynamicObject data = view.getModel().getDataEntity();
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                List<String> missing = missing(view);
                if (!missing.isEmpty()) {
                    result.setSuccess(false);
                    result.setMessage("required: " + String.join(", ", missing));
                    view.showErrorNotification(result.getMessage());
                    return result;
                }
                store(view.getMeta(), data, type);
                result.getSuccessPkIds().add(data.getPkValue());
                if (view.getFormShowParameter() instanceof BillShowParameter) {
                    // the form now shows the stored row: its status is edit
                    ((BillShowParameter) view.getFormShowParameter()).setPkId(data.getPkValue());
                }
                view.showSuccessNotification(type + " succeeded");
                return result;
            case "delete":
                store(view.getMeta(), data, type);
                result.getSuccessPkIds().add(data.getPkValue());
                return result;
            case "new":
                view.getModel().createNewData();
                view.fire(p -> p.afterCreateNewData(new EventObject(view)));
                view.bindData();
                return result;
            case "refresh":
                if (!Long.valueOf(0L).equals(data.getPkValue())) {
                    view.getModel().setDataEntity(Store.get().loadById(view.getMeta().entityId(), data.getPkValue()));
                    view.fire(p -> p.afterLoadData(new EventObject(view)));
                    view.bindData();
                }
                return result;
            case "close":
                view.close();
                return result;
            default:
                return result;
        }
    }

    private static OperationResult push(FormView view, String target, String ruleId, OperationResult result) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(view.getMeta().entityId());
        args.setTargetEntityNumber(target);
        args.setRuleId(ruleId);
        if (view instanceof ListView) {
            args.setSelectedRows(((ListView) view).getSelectedRows());
        } else {
            args.setSelectedRows(Collections.singletonList(new ListSelectedRow(view.getModel().getDataEntity().getPkValue())));
        }
        ConvertOperationResult converted = ConvertServiceHelper.push(args);
        if (!converted.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(converted.getMessage());
            view.showErrorNotification(converted.getMessage());
            return result;
        }
        for (DynamicObject bill : converted.getTargets()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(target);
            view.record("opened " + Host.describe(parameter));
            Host.open(parameter, view, bill);
        }
        return result;
    }

    /** Runs an operation of the entity's metadata on stored objects, as a service call does (unaudit fails on a bill not audited). */
    public static OperationResult execute(String entityId, String operateKey, List<DynamicObject> objects) {
        Meta meta = Meta.of(entityId);
        String type = meta.operationType(operateKey) == null ? operateKey : meta.operationType(operateKey);
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
            if (obj != null && "unaudit".equals(type) && meta.statusField() != null && !"C".equals(obj.getString(meta.statusField()))) {
                // as in the platform, only an audited bill can be unaudited
                result.setSuccess(false);
                result.getAllErrorInfo().add(new OperateErrorInfo("the bill is not audited"));
                continue;
            }
            if (obj != null && store(meta, obj, type)) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }

    /** Applies a stored operation to one object; false when there is nothing to do. */
    private static boolean store(Meta meta, DynamicObject obj, String type) {
        String statusField = meta.statusField();
        String status = null;
        switch (type) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                if (Long.valueOf(0L).equals(obj.getPkValue())) {
                    return false;
                }
                Store.get().delete(meta.entityId(), obj.getPkValue());
                return true;
            default:
                return false;
        }
        if (statusField != null && status != null) {
            obj.set(statusField, status);
        } else if (statusField != null && obj.get(statusField) == null) {
            obj.set(statusField, "A");
        }
        Store.get().save(obj);
        return true;
    }

    /** The keys of the must-input fields (controls set so, fields the metadata requires) that are empty (entry fields per row). */
    private static List<String> missing(FormView view) {
        List<String> missing = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>(view.getMeta().requiredFields());
        for (Control control : view.controls().values()) {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                keys.add(control.getKey());
            }
        }
        for (String key : keys) {
            IDataEntityProperty prop = view.getModel().findProperty(key);
            if (prop == null || prop instanceof EntryProp) {
                continue;
            }
            if (view.getModel().getDataEntityType().getProperty(key) != null) {
                if (empty(view.getModel().getValue(key))) {
                    missing.add(key);
                }
                continue;
            }
            DynamicObjectCollection rows = entryOf(view, prop);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                if (empty(rows.get(i).get(key))) {
                    missing.add(key + "[" + i + "]");
                }
            }
        }
        return missing;
    }

    private static DynamicObjectCollection entryOf(FormView view, IDataEntityProperty prop) {
        String entry = prop.getParent() == null ? null : prop.getParent().getName();
        return entry == null ? null : view.getModel().getEntryEntity(entry);
    }

    private static boolean empty(Object value) {
        return value == null || "".equals(value.toString().trim());
    }
}
