/*
 * Mirrors the budget bill's main entry rows of one inner bill type into a sub form's entry grid
 * and writes edits back to the main entry. On data binding, loadEntryData finds the main bill view
 * by walking up the parent chain and filters its rows by the innerBillEntityId and optional wbsIds
 * custom parameters. It copies same-named fields into new sub rows and stores each main row's
 * primary key in detailentryid. That key is the only link writeBackToParent,
 * syncAllDtlRowsToParent and syncSingleRowToParent use to find the matching main row. Field
 * visibility is then set per type, and subclasses are called through onAfterLoadEntry.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预算明细分录页面抽象基类
 * 
 * 提供主 Tab 的 entry 数据复制到子菜单 entry 的通用逻辑。
 * 主Tab entry字段与子entry字段通过名称自动映射，无需硬编码字段名。
 */
public abstract class AbstractBudgetDtlFormPlugin extends AbstractFormPlugin {

    protected static final Log LOG = LogFactory.getLog(AbstractBudgetDtlFormPlugin.class);

    /** 主Tab entry标识 */
    protected static final String PARENT_ENTRY_ENTITY = "entryentity";

    /** 子菜单 entry 标识（与主单一致） */
    protected static final String DTL_ENTRY_ENTITY = "entryentity";

    /** 记录子菜单行对应的主表 entry 行PK的字段名 */
    protected static final String FIELD_DETAIL_ENTRY_ID = "detailentryid";

    // ====================================================================
    // 需要跳过的元数据字段：不复制到子菜单，也不回写到主分录
    // ====================================================================
    private static final java.util.Set<String> META_SKIP_FIELDS;
    static {
        // id and seq are excluded so name-based copying in either direction never overwrites a
        // row's own key or position; the detailentryid matching depends on main rows keeping their
        // keys.
        META_SKIP_FIELDS = new java.util.HashSet<String>(4);
        META_SKIP_FIELDS.add("dynamicProperty");
        META_SKIP_FIELDS.add("dynamicObjectType");
        META_SKIP_FIELDS.add("id");
        META_SKIP_FIELDS.add("seq");
    }

    // ====================================================================
    // 子菜单显示字段集配置（按单类型显示对应字段）
    // ====================================================================
    protected static final String[] MATERIAL_FIELDS = new String[]{"materialid", "materialname", "qty", "price", "pricesource", "unitid"};
    protected static final String[] MFGCOST_FIELDS = new String[]{"costitemid", "deptid", "rate", "stdhours"};
    protected static final String[] PROJEXP_FIELDS = new String[]{"costitemid", "deptid", "year"};
    /**
     * The union of the three type lists; applyFieldVisibility hides every field listed here first,
     * so a field added to a type list must also be added here or it stays visible for other types.
     */
    protected static final String[] ALL_TYPE_FIELDS = new String[]{"materialid", "materialname", "qty", "price", "pricesource", "unitid", "costitemid", "deptid", "rate", "stdhours", "year"};

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The sub grid is rebuilt from the main entry on every bind, so rows already in the sub
        // grid are discarded rather than merged.
        loadEntryData();
    }

    /**
     * 子类可覆盖此钩子，在 loadEntryData 完成（endInit 后）调用，用于注册子类特有控件监听器。
     */
    protected void onAfterLoadEntry() {}

    /**
     * 子菜单Tab分录编辑后，回写到主Tab分录。
     * 
     * <p>子entry字段名与主Tab字段名一致，通过名称映射回写单行。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // Only the first entry of the change set is written back, and its row index is taken as
        // the sub grid row that holds the detailentryid link.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 回写到父级主Tab的entry行（字段名与主Tab一致，直接映射）
        writeBackToParent(fieldName, newValue, rowIndex);
    }

    /**
     * 加载entry数据：逐行复制主Tab中当前单类型的entry行数据到子菜单（纯value-copy）。
     */
    protected void loadEntryData() {
        FormShowParameter showParam = getView().getFormShowParameter();
        // Without this parameter there is no type to filter on, so the sub grid is left as it is
        // and no visibility or label update happens.
        String innerBillType = (String) showParam.getCustomParam("innerBillEntityId");
        if (innerBillType == null) {
            return;
        }

        // 解析WBS过滤条件，无条件时加载所有WBS数据
        Set<Long> wbsIds = parseWbsIds(showParam);

        // 数据源：父单view的主表entry
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        int entryRowCount = parentModel.getEntryRowCount(PARENT_ENTRY_ENTITY);

        // Copying happens inside beginInit/endInit, and endInit sits in finally so the model
        // always leaves init mode even if a copy throws.
        getModel().beginInit();
        try {
            // Clearing first keeps a repeated bind from appending duplicate rows.
            clearDtlEntry();

            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entryRow = parentModel.getEntryRowEntity(PARENT_ENTRY_ENTITY, i);
                if (entryRow == null) {
                    continue;
                }
                // 按当前子菜单单类型过滤，其余 innerbillentityid 行跳过
                DynamicObject innerBillEntityObj = entryRow.getDynamicObject("innerbillentityid");
                // A row with no type yields null, which never equals innerBillType, so untyped
                // rows are always skipped.
                String entryInnerBillType = innerBillEntityObj != null ? innerBillEntityObj.getString("number") : null;
                if (!innerBillType.equals(entryInnerBillType)) {
                    continue;
                }

                // 按 WBS ID 过滤
                if (wbsIds != null && !wbsIds.isEmpty()) {
                    DynamicObject wbsObj = entryRow.getDynamicObject("wbsid");
                    // A row without a WBS counts as id 0 and survives the filter only if 0 is in
                    // the set.
                    long wbsId = (wbsObj != null) ? wbsObj.getLong("id") : 0L;
                    if (!wbsIds.contains(wbsId)) {
                        continue;
                    }
                }

                // value-copy 到新建的子菜单行，并记录主分录行PK
                int rowIndex = getModel().createNewEntryRow(DTL_ENTRY_ENTITY);
                DynamicObject dtlRow = getModel().getEntryRowEntity(DTL_ENTRY_ENTITY, rowIndex);
                copyParentEntryToDtlRow(getModel(), rowIndex, entryRow, dtlRow);
                Object entryPk = entryRow.getPkValue();
                // A missing or non-positive primary key, as on an unsaved main row, is generated
                // from the T_PMPD_XBUDGET_ENTRY sequence and set on the row, so each such row gets
                // its own key for detailentryid to match.
                if (entryPk == null || (entryPk instanceof Number && ((Number) entryPk).longValue() <= 0L)) {
                    entryPk = DB.genLongId("T_PMPD_XBUDGET_ENTRY");
                    entryRow.set("id", entryPk);
                }
                LOG.info("loadEntryData: parentRow[{}] pk={}, entryPk={}",
                    new Object[]{i, entryRow.getPkValue(), entryPk});
                // A row left without detailentryid is skipped later by writeBackToParent and
                // syncAllDtlRowsToParent.
                if (entryPk != null) {
                    getModel().setValue(FIELD_DETAIL_ENTRY_ID, entryPk, rowIndex);
                }
            }

            // Sets the sub form's own innerbillentityid, with no row index, from a
            // bos_entityobject lookup by number.
            setInnerbillentityidByType(innerBillType);
        } finally {
            getModel().endInit();
        }

        // Visibility, view refresh and the label run after endInit so they act on the finished
        // grid.
        applyFieldVisibility(innerBillType);
        getView().updateView(DTL_ENTRY_ENTITY);

        // 从 formShowParameter 获取 wbsNodeLabel，显示到 labelap
        updateWbsNodeLabel(showParam);

        // 钩子：子类在 loadEntryData 完成后注册控件监听器
        onAfterLoadEntry();
    }

    /**
     * 从 formShowParameter 获取 wbsNodeLabel，显示/清空到 labelap Label 控件
     */
    private void updateWbsNodeLabel(FormShowParameter showParam) {
        // If the form has no labelap control, the label step is skipped.
        Label label = (Label) getControl("labelap");
        if (label == null) return;
        Object labelObj = showParam.getCustomParam("wbsNodeLabel");
        if (labelObj instanceof String && !((String) labelObj).isEmpty()) {
            label.setText((String) labelObj);
        } else {
            label.setText(""); // 无节点信息时清空
        }
    }

    /**
     * 将主Tab分录行的字段逐一复制到子菜单分录行（name-based，自动映射同名字段）。
     * 跳过 META_SKIP_FIELDS 中的元数据字段、集合字段以及子菜单不存在的字段。
     */
    private void copyParentEntryToDtlRow(IDataModel dtlModel, int dtlRowIndex,
                                          DynamicObject parentEntryRow, DynamicObject dtlRow) {
        if (dtlRow == null || parentEntryRow == null) {
            return;
        }
        // Walks the main row's properties: only field properties are copied, collection-valued
        // ones (nested entries) are skipped, and names the sub row type lacks are ignored.
        Iterator<?> it = parentEntryRow.getDynamicObjectType().getProperties().iterator();
        while (it.hasNext()) {
            Object prop = it.next();
            if (!(prop instanceof IFieldHandle)) {
                continue;
            }
            String propName = ((IDataEntityProperty) prop).getName();
            if (META_SKIP_FIELDS.contains(propName)) {
                continue;
            }
            Object val = parentEntryRow.get(propName);
            if (val instanceof DynamicObjectCollection) {
                continue;
            }
            if (!dtlRow.getDynamicObjectType().getProperties().containsKey(propName)) {
                continue;
            }
            // Values go through the model by row index rather than being set on dtlRow directly.
            dtlModel.setValue(propName, val, dtlRowIndex);
        }
    }

    /**
     * 将子菜单分录行的字段逐一复制回主分录行（name-based，自动映射同名字段）。
     * 跳过 META_SKIP_FIELDS 中的元数据字段、集合字段以及主分录不存在的字段。
     */
    protected void copyDtlRowToParentRow(IDataModel parentModel, int parentRowIdx,
                                          DynamicObject dtlRow, DynamicObject parentRow) {
        if (dtlRow == null || parentRow == null) {
            return;
        }
        // Same rules as copyParentEntryToDtlRow in the other direction; because id is skipped, the
        // main row keeps its primary key.
        Iterator<?> it = dtlRow.getDynamicObjectType().getProperties().iterator();
        while (it.hasNext()) {
            Object prop = it.next();
            if (!(prop instanceof IFieldHandle)) {
                continue;
            }
            String propName = ((IDataEntityProperty) prop).getName();
            if (META_SKIP_FIELDS.contains(propName)) {
                continue;
            }
            Object val = dtlRow.get(propName);
            if (val instanceof DynamicObjectCollection) {
                continue;
            }
            if (!parentRow.getDynamicObjectType().getProperties().containsKey(propName)) {
                continue;
            }
            parentModel.setValue(propName, val, parentRowIdx);
        }
    }

    /**
     * 清空子菜单 entry
     */
    protected void clearDtlEntry() {
        // Every index is collected and removed in one deleteEntryRows call; an empty grid is left
        // alone.
        int currentRowCount = getModel().getEntryRowCount(DTL_ENTRY_ENTITY);
        if (currentRowCount > 0) {
            int[] indexes = new int[currentRowCount];
            for (int i = 0; i < currentRowCount; i++) {
                indexes[i] = i;
            }
            getModel().deleteEntryRows(DTL_ENTRY_ENTITY, indexes);
        }
    }

    /**
     * 子菜单编辑后逐字段回写到父级主Tab entry行。
     * 子entry字段名与主Tab字段名一致，直接通过名称映射回写。
     *
     * @param fieldName 变更的字段名
     * @param newValue  新值
     * @param dtlRowIndex 子entry行索引
     */
    protected void writeBackToParent(String fieldName, Object newValue, int dtlRowIndex) {
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return;
        }

        // Rows without the link, such as those never synced to the main entry, are not written
        // back.
        Object detailEntryId = getModel().getValue(FIELD_DETAIL_ENTRY_ID, dtlRowIndex);
        if (detailEntryId == null) {
            return;
        }

        IDataModel parentModel = parentView.getModel();

        int parentRowCount = parentModel.getEntryRowCount(PARENT_ENTRY_ENTITY);
        for (int i = 0; i < parentRowCount; i++) {
            DynamicObject parentRow = parentModel.getEntryRowEntity(PARENT_ENTRY_ENTITY, i);
            if (parentRow == null) {
                continue;
            }
            Object parentEntryId = parentRow.getPkValue();
            // Matching uses equals between the stored detailentryid and each main row's primary
            // key and stops at the first hit; a field the main row lacks is silently ignored.
            if (detailEntryId.equals(parentEntryId)) {
                // 主Tab entry字段名与子entry一致，直接通过字段名映射回写
                if (parentRow.getDynamicObjectType().getProperties().containsKey(fieldName)) {
                    parentModel.setValue(fieldName, newValue, i);
                }
                break;
            }
        }
        // The main grid is refreshed and pushed even when no row matched.
        parentView.updateView(PARENT_ENTRY_ENTITY);
        // 将父表单的界面更新推送到前端
        getView().sendFormAction(parentView);
    }

    /**
     * 同步所有子菜单entry行回父级主Tab entry
     */
    protected void syncAllDtlRowsToParent() {
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return;
        }

        IDataModel dtlModel = getModel();
        IDataModel parentModel = parentView.getModel();
        int rowCount = dtlModel.getEntryRowCount(DTL_ENTRY_ENTITY);
        boolean anyChanged = false;
        for (int i = 0; i < rowCount; i++) {
            Object detailEntryId = dtlModel.getValue(FIELD_DETAIL_ENTRY_ID, i);
            if (detailEntryId == null) {
                continue;
            }
            DynamicObject dtlRow = dtlModel.getEntryRowEntity(DTL_ENTRY_ENTITY, i);
            if (dtlRow == null) {
                continue;
            }

            // Copying only changes existing rows, so the main row count is stable across
            // iterations.
            int parentRowCount = parentModel.getEntryRowCount(PARENT_ENTRY_ENTITY);
            for (int j = 0; j < parentRowCount; j++) {
                DynamicObject parentRow = parentModel.getEntryRowEntity(PARENT_ENTRY_ENTITY, j);
                if (parentRow == null) {
                    continue;
                }
                Object parentEntryId = parentRow.getPkValue();
                if (detailEntryId.equals(parentEntryId)) {
                    copyDtlRowToParentRow(parentModel, j, dtlRow, parentRow);
                    anyChanged = true;
                    break;
                }
            }
        }
        // Refresh and push happen only when at least one sub row found its main row.
        if (anyChanged) {
            parentView.updateView(PARENT_ENTRY_ENTITY);
            // 将父表单的界面更新推送到前端
            getView().sendFormAction(parentView);
        }
    }

    /**
     * 判断当前父单是否为调整单(xbudgetbill)。
     *
     * <p>通过向上查找 formId 为 pmpd_xbudgetbill 的 parentView，
     * 不依赖遍历深度，即使外层包裹其他单据也能正确识别。</p>
     *
     * @return true=主单为调整单, false=其他情况
     */
    protected boolean isParentAdjustBill() {
        // Returns false whenever no budget bill ancestor exists, even if a direct parent view is
        // present.
        IFormView mainView = findMainBillView();
        if (mainView == null) {
            return false;
        }
        return "pmpd_xbudgetbill".equals(mainView.getFormShowParameter().getFormId());
    }

    /**
     * 获取当前子菜单的单类型（innerbillentityid编码）。
     * 如 "pmpd_materialbudget"、"pmpd_mfgcostbudget"、"pmpd_projexpbudget"。
     */
    protected String getCurrentInnerBillType() {
        FormShowParameter showParam = getView().getFormShowParameter();
        return (String) showParam.getCustomParam("innerBillEntityId");
    }

    /**
     * 向上查找主单view，支持多层包裹场景。
     * 自底向上遍历父链，返回第一个 formId 为 pmpd_budgetbill 或 pmpd_xbudgetbill 的 parentView。
     * 若找不到则返回 null，调用方可 fallback 到 getView().getParentView()。
     *
     * @return 主单 view，不存在时返回 null
     */
    protected IFormView findMainBillView() {
        // The search starts at the direct parent, not at this view, and returns the nearest match.
        // For example, in budgetbill → wrapper → this form, the wrapper is checked first and then
        // the budgetbill is returned.
        IFormView view = getView().getParentView();
        while (view != null) {
            String formId = view.getFormShowParameter().getFormId();
            if ("pmpd_budgetbill".equals(formId) || "pmpd_xbudgetbill".equals(formId)) {
                return view;
            }
            view = view.getParentView();
        }
        return null;
    }

    /**
     * 获取主单实体名称。
     * 通过 mainView 的 formShowParameter 获取实际实体，支持原单/调整单差异。
     *
     * @param mainView 主单 view，可为 null
     * @return 主单实体名称（pmpd_budgetbill 或 pmpd_xbudgetbill）
     */
    protected String getMainEntityName(IFormView mainView) {
        // Null and any other form id both map to pmpd_budgetbill, so only an exact xbudgetbill
        // form id yields the adjustment entity.
        if (mainView == null) return "pmpd_budgetbill";
        String formId = mainView.getFormShowParameter().getFormId();
        return "pmpd_xbudgetbill".equals(formId) ? "pmpd_xbudgetbill" : "pmpd_budgetbill";
    }

    /**
     * 根据单类型隐藏无关字段（按单类型显示对应字段）
     */
    protected void applyFieldVisibility(String innerBillType) {
        // 先全部隐藏
        for (String field : ALL_TYPE_FIELDS) {
            // Hides everything first; an unknown or null type leaves all eleven fields hidden, and
            // fields shared by two types are shown for both.
            getView().setVisible(false, field);
        }
        // 再显示当前类型对应字段
        if ("pmpd_materialbudget".equals(innerBillType)) {
            for (String field : MATERIAL_FIELDS) {
                getView().setVisible(true, field);
            }
        } else if ("pmpd_mfgcostbudget".equals(innerBillType)) {
            for (String field : MFGCOST_FIELDS) {
                getView().setVisible(true, field);
            }
        } else if ("pmpd_projexpbudget".equals(innerBillType)) {
            for (String field : PROJEXP_FIELDS) {
                getView().setVisible(true, field);
            }
        }
    }

    /**
     * 设置单类型关联字段
     */
    protected void setInnerbillentityidByType(String innerBillType) {
        if (innerBillType == null) {
            return;
        }
        // Looks up the entity object by its number; if none is found, innerbillentityid keeps its
        // current value.
        DynamicObject entityObj = BusinessDataServiceHelper.loadSingle(
            "bos_entityobject",
            "id,number",
            new QFilter[]{new QFilter("number", "=", innerBillType)});
        if (entityObj != null) {
            getModel().setValue("innerbillentityid", entityObj.getPkValue());
        }
    }

    /**
     * 直接复制子菜单行到父级主Tab entry — 逐字段name-based映射。
     *
     * <p>新增流程：创建空父分录行 → 逐字段复制子菜单行。子entry字段名与主Tab一致，
     * 通过名称自动映射，无需硬编码字段名。
     *
     * @param dtlRowIndex 子entry当前行索引
     */
    protected void syncSingleRowToParent(int dtlRowIndex) {
        // Always appends a new main row and never looks for one through detailentryid; afterwards
        // the sub row carries the new key, so later edits reach that row through
        // writeBackToParent.
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return;
        }

        // 读取当前子菜单行（含刚编辑的字段）
        DynamicObject dtlRow = getModel().getEntryRowEntity(DTL_ENTRY_ENTITY, dtlRowIndex);
        if (dtlRow == null) {
            return;
        }

        IDataModel parentModel = parentView.getModel();

        // 创建新行
        int newParentRowIdx = parentModel.createNewEntryRow(PARENT_ENTRY_ENTITY);
        DynamicObject newParentRow = parentModel.getEntryRowEntity(PARENT_ENTRY_ENTITY, newParentRowIdx);

        // 新行无有效主键时用 genLongId 生成 entry PK，供 detailentryid 关联
        Object parentRowPk = newParentRow.getPkValue();
        // An unsaved new row has no usable key, so one is generated from the T_PMPD_XBUDGET_ENTRY
        // sequence and set on the row object, giving detailentryid something to match.
        if (parentRowPk == null || (parentRowPk instanceof Number && ((Number) parentRowPk).longValue() <= 0L)) {
            parentRowPk = DB.genLongId("T_PMPD_XBUDGET_ENTRY");
            newParentRow.set("id", parentRowPk);
        }

        // 逐字段name-based复制所有同名字段
        copyDtlRowToParentRow(parentModel, newParentRowIdx, dtlRow, newParentRow);

        // 写入单类型，父分录不含该字段时跳过
        Object innerBillTypeVal = getModel().getValue("innerbillentityid");
        safeSetValue(parentModel, newParentRowIdx, "innerbillentityid", innerBillTypeVal);

        // 回写父entry PK → detailentryid
        if (parentRowPk != null) {
            // Links the sub row to the new main row so later edits and syncAllDtlRowsToParent find
            // it.
            getModel().setValue(FIELD_DETAIL_ENTRY_ID, parentRowPk, dtlRowIndex);
        }

        LOG.info("syncSingleRowToParent: 新增父分录行, pk={}, detailentryid set to dtlRow[{}]", parentRowPk, dtlRowIndex);

        // 将父表单的界面更新推送到前端
        getView().sendFormAction(parentView);
    }

    /**
     * 在父级主Tab entry 中查找第一个单类型编码匹配的 innerbillentityid 对象。
     *
     * @param innerBillType 单类型编码
     * @return 匹配的单类型对象，找不到时返回 null
     */
    protected DynamicObject findInnerBillObjFromParent(String innerBillType) {
        // innerBillType must be non-null, since equals is called on it for each row that has a
        // type.
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return null;
        }

        IDataModel parentModel = parentView.getModel();
        int parentRowCount = parentModel.getEntryRowCount(PARENT_ENTRY_ENTITY);
        for (int i = 0; i < parentRowCount; i++) {
            DynamicObject parentRow = parentModel.getEntryRowEntity(PARENT_ENTRY_ENTITY, i);
            if (parentRow == null) {
                continue;
            }
            DynamicObject innerBillObj = parentRow.getDynamicObject("innerbillentityid");
            // Returns the first matching main row's type object; later rows of the same type are
            // not examined.
            if (innerBillObj != null && innerBillType.equals(innerBillObj.getString("number"))) {
                return innerBillObj;
            }
        }
        return null;
    }


    /**
     * 安全读取 DynamicObject 字段值 —— 先检查字段是否存在于类型定义中，不存在时返回 null。
     */
    protected static Object safeGet(DynamicObject source, String field) {
        // Checks the type definition first, so a field the type does not declare yields null
        // instead of being read.
        if (!source.getDynamicObjectType().getProperties().containsKey(field)) {
            return null;
        }
        return source.get(field);
    }

    /**
     * 安全读取 BigDecimal 值 —— 若字段不存在则返回 null。
     */
    protected static BigDecimal safeGetBigDecimal(DynamicObject source, String field) {
        if (!source.getDynamicObjectType().getProperties().containsKey(field)) {
            return null;
        }
        // When the field exists, its value is returned as getBigDecimal gives it.
        return source.getBigDecimal(field);
    }

    /**
     * 设置表单字段值 —— 源对象含该字段时才读取并写入。
     */
    protected static void setValueIfExists(IDataModel model, int rowIdx,
                                           DynamicObject source, String field) {
        // Fields missing from the source are skipped, leaving the target field unchanged.
        if (!source.getDynamicObjectType().getProperties().containsKey(field)) {
            return;
        }
        Object val = source.get(field);
        model.setValue(field, val, rowIdx);
    }

    /**
     * 安全写入字段值 —— 先检查目标分录行实际定义中是否存在该字段，
     * 值或字段名为空、行不存在或字段不存在时跳过。
     */
    protected static void safeSetValue(IDataModel parentModel, int rowIdx, String field, Object value) {
        // A null value is skipped, so this method can never clear a field; it also always targets
        // the main entry name on the given model.
        if (value == null || field == null) {
            return;
        }
        DynamicObject row = parentModel.getEntryRowEntity(PARENT_ENTRY_ENTITY, rowIdx);
        if (row == null) {
            return;
        }
        if (!row.getDynamicObjectType().getProperties().containsKey(field)) {
            return;
        }
        parentModel.setValue(field, value, rowIdx);
    }

    /**
     * 解析 formShowParameter 中 wbsIds 参数为 Set<Long>。
     *
     * @param showParam 表单打开参数
     * @return WBS ID 集合，无过滤条件时返回 null
     */
    private Set<Long> parseWbsIds(FormShowParameter showParam) {
        // Non-numeric items are dropped. For example, [101, "x", 102L] gives {101, 102}, while a
        // list with no numbers gives null, which disables the WBS filter entirely.
        Object wbsIdsObj = showParam.getCustomParam("wbsIds");
        if (wbsIdsObj instanceof List) {
            List<?> list = (List<?>) wbsIdsObj;
            if (!list.isEmpty()) {
                Set<Long> result = new HashSet<Long>(list.size());
                for (Object item : list) {
                    if (item instanceof Number) {
                        result.add(((Number) item).longValue());
                    }
                }
                return result.isEmpty() ? null : result;
            }
        }
        return null;
    }
}
