/*
 * Keeps the two grids of an inner budget bill in step. The saved grid "entryentity" holds every
 * budget row; the display grid "entryentity_v" shows some of them, each display field named as
 * the saved field plus "_v". A display row and its saved row share one row id, which is how each
 * is found from the other: edits, new rows and deletions on the display grid are written to the
 * saved grid by that id, and fetched prices go back the other way.
 */
package kd.pmc.pmpd.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.pmc.pmpd.common.budget.AmountCalcModel;
import kd.pmc.pmpd.common.budget.MaterialBudgetAmountCalcModel;
import kd.pmc.pmpd.common.budget.MfgCostBudgetAmountCalcModel;

/**
 * 内部预算单前后台分录同步辅助（前台 entryentity_v，后台 entryentity，按行 id 对应）。
 */
public final class BudgetBillEntrySyncHelper {

    private static final String BACKEND_ENTRY = "entryentity";
    private static final String DTL_ENTRY = "entryentity_v";
    private static final String DTL_SUFFIX = "_v";
    /** 页面缓存：当前选中 WBS 及其下级的 id 列表（JSON） */
    private static final String CACHE_WBS_IDS = "wbs_selected_ids";

    private BudgetBillEntrySyncHelper() {
    }

    /**
     * Writes a display row's new value to the same-named field (without "_v") of its saved row;
     * nothing when the display row has no saved twin yet or the saved grid has no such field.
     */
    public static void syncFieldToBackend(IDataModel model, int dtlIdx, String backendFieldKey, Object newValue) {
        DynamicObject dtlRow = model.getEntryRowEntity(DTL_ENTRY, dtlIdx);
        if (dtlRow == null) {
            return;
        }
        int backendIdx = getBackendIdx(model, dtlRow.getLong("id"));
        if (backendIdx < 0 || !model.getEntryRowEntity(BACKEND_ENTRY, backendIdx).containsProperty(backendFieldKey)) {
            return;
        }
        model.setValue(backendFieldKey, newValue, backendIdx);
    }

    /**
     * Adds the saved twin of a new display row: a new saved row with the display row's values,
     * both rows given one new row id.
     */
    public static void addBackendRowForDtl(IDataModel model, int dtlIdx) {
        DynamicObject dtlRow = model.getEntryRowEntity(DTL_ENTRY, dtlIdx);
        if (dtlRow == null) {
            return;
        }
        int backendIdx = model.createNewEntryRow(BACKEND_ENTRY);
        DynamicObject backendRow = model.getEntryRowEntity(BACKEND_ENTRY, backendIdx);
        long rowId = dtlRow.getLong("id") > 0 ? dtlRow.getLong("id") : ID.genLongId();
        backendRow.set("id", rowId);
        dtlRow.set("id", rowId);
        for (IDataEntityProperty prop : dtlRow.getDynamicObjectType().getProperties()) {
            String dtlKey = prop.getName();
            if (!dtlKey.endsWith(DTL_SUFFIX)) {
                continue;
            }
            String backendKey = dtlKey.substring(0, dtlKey.length() - DTL_SUFFIX.length());
            if (backendRow.containsProperty(backendKey) && dtlRow.get(dtlKey) != null) {
                backendRow.set(backendKey, dtlRow.get(dtlKey));
            }
        }
    }

    /** Deletes the saved rows whose row id is one of the given ids. */
    public static void deleteBackendRowsByPks(IDataModel model, Set<Long> pks) {
        if (pks == null || pks.isEmpty()) {
            return;
        }
        for (int i = model.getEntryRowCount(BACKEND_ENTRY) - 1; i >= 0; i--) {
            DynamicObject row = model.getEntryRowEntity(BACKEND_ENTRY, i);
            if (row != null && pks.contains(row.getLong("id"))) {
                model.deleteEntryRow(BACKEND_ENTRY, i);
            }
        }
    }

    /** The index of the saved row with the row id, or -1 when there is none. */
    public static int getBackendIdx(IDataModel model, long rowId) {
        if (rowId <= 0) {
            return -1;
        }
        int count = model.getEntryRowCount(BACKEND_ENTRY);
        for (int i = 0; i < count; i++) {
            DynamicObject row = model.getEntryRowEntity(BACKEND_ENTRY, i);
            if (row != null && row.getLong("id") == rowId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The WBS ids that filter the display grid (the selected node, with its lower levels when
     * chosen), from the page cache; null when no node is selected.
     */
    public static Set<Long> getCurrentWbsIds(IFormView view) {
        String json = view.getPageCache().get(CACHE_WBS_IDS);
        if (StringUtils.isBlank(json)) {
            return null;
        }
        List<?> ids = SerializationUtils.fromJsonString(json, List.class);
        Set<Long> result = new HashSet<>(ids.size());
        for (Object id : ids) {
            if (id instanceof Number) {
                result.add(((Number) id).longValue());
            } else if (id != null) {
                result.add(Long.parseLong(id.toString()));
            }
        }
        return result;
    }

    /** The amount formula of an inner budget bill type; null for a type that has none. */
    public static AmountCalcModel createCalcModel(String entityName) {
        if ("pmpd_materialbudget".equals(entityName)) {
            return new MaterialBudgetAmountCalcModel();
        }
        if ("pmpd_mfgcostbudget".equals(entityName)) {
            return new MfgCostBudgetAmountCalcModel();
        }
        return null;
    }

    /**
     * Copies the price and amount of the given saved rows to their display rows (those shown), so
     * that the display grid shows the fetched prices and the recalculated amounts.
     */
    public static void syncBackendPriceToDtl(IFormView view, Set<Long> rowIds) {
        if (rowIds == null || rowIds.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        AmountCalcModel calcModel = createCalcModel(model.getDataEntityType().getName());
        if (calcModel == null) {
            return;
        }
        String[] fields = {calcModel.getPriceField(), calcModel.getAmountField()};
        int dtlCount = model.getEntryRowCount(DTL_ENTRY);
        for (int i = 0; i < dtlCount; i++) {
            DynamicObject dtlRow = model.getEntryRowEntity(DTL_ENTRY, i);
            long rowId = dtlRow == null ? 0L : dtlRow.getLong("id");
            if (!rowIds.contains(rowId)) {
                continue;
            }
            DynamicObject backendRow = model.getEntryRowEntity(BACKEND_ENTRY, getBackendIdx(model, rowId));
            if (backendRow == null) {
                continue;
            }
            for (String field : fields) {
                dtlRow.set(field + DTL_SUFFIX, backendRow.get(field));
            }
        }
        view.updateView(DTL_ENTRY);
    }
}
