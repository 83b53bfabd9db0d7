/*
 * Stand-in for the host platform: the view of an open form. It holds the form's plug-ins, model,
 * controls and page cache, fires the plug-ins' events in the platform's order, runs operations and
 * records what the user would see: messages, enabled and visible states, forms opened.
 */
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;

/**
 * Simulates an open form in memory. open creates plug-ins by class name and fires preOpenForm; a
 * cancel records a refusal and returns false. Otherwise it builds a BillModel for a stored entity
 * or a FormModel, routes model events to propertyChanged, afterAddRow and afterDeleteRow, then
 * initializes, registers listeners, loads or creates data and binds. getControl creates controls
 * on first use from the declared or field-derived type and keeps them by key. Notifications,
 * confirm boxes and shown forms go to a message list that the driver prints and clears. close
 * fires beforeClosed, closes embedded forms, then hands the return data to an F7 consumer or to
 * the parent's close callback.
 */
public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.filter.", "kd.bos.list.", "kd.bos.form.chart."};

    protected final Meta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    /** What the user was shown, in order; the driver prints and clears it. */
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Object> controlMetadata = new LinkedHashMap<>();
    /** The forms shown in this form's containers (ShowType.InContainer), by container key. */
    private final Map<String, FormView> embedded = new LinkedHashMap<>();
    /** New data made for the form beforehand (a conversion's target bill), shown instead of empty data. */
    DynamicObject newData;
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingOptions;
    private String title;
    private Object returnData;
    private boolean closed;
    /** Where a lookup list's picked rows go instead of a close callback (an F7). */
    Consumer<Object> onReturn;

    public FormView(Meta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
    }

    public Meta getMeta() {
        return meta;
    }

    public String getFormId() {
        return meta.getId();
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Calls an event on every plug-in, in the metadata's order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Opening: plug-ins created, preOpenForm (a cancel stops it), initialize, registerListener, data, bind. */
    boolean open(List<String> pluginClasses) {
        for (String className : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            String message = "opening " + getFormId() + " refused: " + preOpen.getCancelMessage();
            if (parent != null) {
                parent.record(message);
            }
            Host.refused(message);
            return false;
        }
        MainEntityType type = entityType();
        model = meta.stored() ? new BillModel(type) : new FormModel(type);
        model.setEventSink(this::modelEvent);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(this);
        fire(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> item : metas.getItems()) {
            controlMetadata.put(String.valueOf(item.get("id")), item);
        }
        loadData();
        bindData();
        return true;
    }

    /** The form's entity type: the metadata's, or the copy a plug-in sets in getEntityType. */
    protected MainEntityType entityType() {
        GetEntityTypeEventArgs event = new GetEntityTypeEventArgs(meta.type());
        fire(p -> p.getEntityType(event));
        return event.getNewEntityType() == null ? meta.type() : event.getNewEntityType();
    }

    private void modelEvent(Object event) {
        if (event instanceof PropertyChangedArgs) {
            fire(p -> p.propertyChanged((PropertyChangedArgs) event));
        } else if (event instanceof AfterAddRowEventArgs) {
            fire(p -> p.afterAddRow((AfterAddRowEventArgs) event));
        } else if (event instanceof AfterDeleteRowEventArgs) {
            fire(p -> p.afterDeleteRow((AfterDeleteRowEventArgs) event));
        }
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && meta.stored()) {
            model.setDataEntity(Store.get().loadById(meta.entityId(), pk));
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.beginInit();
            model.createNewData();
            BizDataEventArgs bizData = new BizDataEventArgs();
            fire(p -> p.createNewData(bizData));
            if (bizData.getDataEntity() != null) {
                model.setDataEntity((DynamicObject) bizData.getDataEntity());
            }
            if (newData != null) {
                model.setDataEntity(newData);
            }
            model.endInit();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    // ----- IFormView ----------------------------------------------------------------------------

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String controlType = controlType(key);
            if (controlType == null) {
                return null;
            }
            control = newControl(controlType);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        OnGetControlArgs event = new OnGetControlArgs(this, key, control);
        fire(p -> p.onGetControl(event));
        return (T) event.getControl();
    }

    /** The declared control type of a key: from the metadata's controls, else from its field. */
    protected String controlType(String key) {
        String declared = meta.controls().get(key);
        if (declared != null) {
            return declared;
        }
        IDataEntityProperty prop = model.findProperty(key);
        if (prop == null || "id".equals(key) || "seq".equals(key)) {
            return null;
        }
        if (prop instanceof EntryProp) {
            return "EntryGrid";
        }
        switch (((DynamicProperty) prop).getKind()) {
            case "basedata":
                return "BasedataEdit";
            case "mulbasedata":
                return "MulBasedataEdit";
            case "combo":
                return "ComboEdit";
            case "text":
                return "TextEdit";
            default:
                return "FieldEdit";
        }
    }

    private static Control newControl(String controlType) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + controlType).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return controlType.endsWith("Edit") ? new kd.bos.form.field.FieldEdit() : new Control();
    }

    /** Stand-in: the controls made so far. */
    public Map<String, Control> controls() {
        return controls;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getOpenStyle().getShowType() != ShowType.InContainer) {
            messages.add("opened " + Host.describe(parameter));
            Host.open(parameter, this);
            return;
        }
        String target = parameter.getOpenStyle().getTargetKey();
        FormView old = embedded.remove(target);
        if (old != null) {
            old.close();
        }
        messages.add("shown in " + target + ": " + Host.describe(parameter));
        FormView child = Host.open(parameter, this);
        if (child != null) {
            embedded.put(target, child);
        }
    }

    /** Stand-in: the form shown in a container of this form, or null. */
    public FormView embedded(String containerKey) {
        return embedded.get(containerKey);
    }

    public Map<String, FormView> embeddedViews() {
        return embedded;
    }

    /** True for a form shown inside a container of its parent. */
    public boolean isEmbedded() {
        return parent != null && parameter.getOpenStyle().getShowType() == ShowType.InContainer;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        closed = true;
        for (FormView child : new ArrayList<>(embedded.values())) {
            child.close();
        }
        fire(p -> p.pageRelease(new EventObject(this)));
        Host.closed(this);
        if (parent == null) {
            return;
        }
        if (onReturn != null) {
            if (returnData != null) {
                onReturn.accept(returnData);
            }
            return;
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin plugin : new ArrayList<>(parent.plugins)) {
                if (plugin == callBack.getPlugin() || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, meta.operationType(operateKey));
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (this instanceof ListView) {
            before.getListSelectedData().addAll(((ListView) this).getSelectedRows());
        }
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("cancelled");
            return result;
        }
        OperationResult result = Operations.run(this, operate.getType());
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int milliseconds) {
        // The duration is dropped here and the tip is recorded like any other; the platform uses
        // it as how long the tip stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The confirm type is ignored here, and only the last box's listener and options are kept;
        // a second showConfirm replaces the first before it is answered.
        messages.add("confirm (" + options + "): " + message);
        pendingConfirm = listener;
        pendingOptions = options;
    }

    /**
     * Stand-in: the user answers the confirm box shown last; its listener's plug-in is called back.
     * OK on an OK/Cancel box answers Yes, as in the platform.
     */
    public void answerConfirm(MessageBoxResult answer) {
        MessageBoxResult result = answer == MessageBoxResult.OK && pendingOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Yes : answer;
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fire(p -> {
            if (listener.getPlugin() == null || p == listener.getPlugin()) {
                p.confirmCallBack(event);
            }
        });
    }

    public boolean hasPendingConfirm() {
        return pendingConfirm != null;
    }

    @Override
    public void openUrl(String url) {
        // Only recorded as a message; the platform opens the address in the user's browser.
        messages.add("open url " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    /** Stand-in: the metadata a plug-in gave a control at run time. */
    public Object controlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** Stand-in: the captions of grid columns set at run time, by grid and column (column metadata, then headers). */
    public Map<String, Map<String, String>> columnCaptions() {
        Map<String, Map<String, String>> captions = new LinkedHashMap<>();
        controlMetadata.forEach((grid, metadata) -> {
            Object columns = metadata instanceof Map ? ((Map<?, ?>) metadata).get("columns") : null;
            for (Object column : columns instanceof List ? (List<?>) columns : new ArrayList<>()) {
                Object name = ((Map<?, ?>) column).get("name");
                if (name != null) {
                    captions.computeIfAbsent(grid, k -> new LinkedHashMap<>()).put(String.valueOf(((Map<?, ?>) column).get("key")), String.valueOf(name));
                }
            }
        });
        controls.forEach((grid, control) -> {
            Map<String, String> headers = control instanceof EntryGrid ? ((EntryGrid) control).columnHeaders() : new LinkedHashMap<>();
            if (!headers.isEmpty()) {
                captions.computeIfAbsent(grid, k -> new LinkedHashMap<>()).putAll(headers);
            }
        });
        return captions;
    }

    /** Records something the user is shown that no message stands for (a chat opened, a download). */
    public void record(String shown) {
        messages.add(shown);
    }

    /** Stand-in: what the user was shown, in order. */
    public List<String> messages() {
        return messages;
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** Stand-in: whether a cell of an entry row is enabled (the row's state, else the column's). */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Stand-in: the enabled and visible states that plug-ins set, by key ("key#row" for a cell). */
    public Map<String, Boolean> enabledStates() {
        return enabled;
    }

    public Map<String, Boolean> visibleStates() {
        return visible;
    }

    /**
     * These updateView overloads do nothing here because no client is drawn; in the platform they
     * push model values to the controls on screen.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    // ----- what the user does -------------------------------------------------------------------

    /** A toolbar item is clicked: the listeners of the toolbar (any toolbar when none is named). */
    public void clickItem(String itemKey, String toolbarKey) {
        List<ItemClickListener> listeners = new ArrayList<>();
        for (String key : meta.controls().keySet()) {
            if (toolbarKey == null || toolbarKey.equals(key)) {
                Control control = getControl(key);
                if (control instanceof Toolbar) {
                    listeners.addAll(((Toolbar) control).itemClickListeners());
                }
            }
        }
        fireItemClick(listeners, toolbarKey, itemKey);
    }

    protected boolean fireItemClick(List<? extends ItemClickListener> listeners, Object source, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(source == null ? this : source, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(source == null ? this : source, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(click);
        }
        return true;
    }

    /** The user adds an entry row: it becomes the entry's current row and its grid's selected row. */
    public void addRow(String entryKey) {
        int row = model.createNewEntryRow(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        Control grid = getControl(entryKey);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(row);
        }
    }

    /** The user clicks a row of an entry grid: it becomes the entry's current row. */
    public void clickRow(String gridKey, int row) {
        EntryGrid grid = getControl(gridKey);
        model.setEntryCurrentRowIndex(grid.getEntryKey(), row);
        grid.fireRowClick(row);
    }

    /** The user deletes entry rows with the grid's delete button: beforeDeleteRow may keep them. */
    public void deleteRows(String entryKey, int... rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs((EntryProp) model.findProperty(entryKey), rows);
        fire(p -> p.beforeDeleteRow(before));
        if (!before.isCancel()) {
            model.deleteEntryRows(entryKey, rows);
        }
    }

    /** The user opens a base-data field's F7 list; null when a plug-in cancels it. */
    public FormView openF7(String key, int row) {
        DynamicProperty prop = (DynamicProperty) model.findProperty(key);
        BasedataEdit edit = getControl(key);
        ListShowParameter list = ShowFormHelper.createShowListForm(prop.getRefEntity(), false);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, row, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.beforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        FormView f7 = Host.open(list, this);
        if (f7 == null) {
            return null;
        }
        f7.onReturn = data -> {
            Object[] pks = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
            model.setValue(key, "mulbasedata".equals(prop.getKind()) ? pks : pks.length == 0 ? null : pks[0], row);
            AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
            for (AfterF7SelectListener listener : new ArrayList<>(edit.afterF7SelectListeners())) {
                listener.afterF7Select(after);
            }
        };
        return f7;
    }

    /** The user opens the detail of a base-data field's value: its form, unless a listener cancels. */
    public void viewDetail(String key) {
        Object value = model.getValue(key);
        if (!(value instanceof DynamicObject)) {
            return;
        }
        BasedataEdit edit = getControl(key);
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, ((DynamicObject) value).getPkValue());
        for (Consumer<BeforeF7ViewDetailEvent> listener : new ArrayList<>(edit.beforeF7ViewDetailListeners())) {
            listener.accept(event);
        }
        if (!event.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(((DynamicProperty) model.findProperty(key)).getRefEntity());
            bill.setPkId(event.getPkId());
            showForm(bill);
        }
    }
}
