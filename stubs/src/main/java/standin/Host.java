/*
 * Stand-in for the host platform: opens forms and lists by id from their metadata, with the
 * plug-ins it names, and keeps the open views; the last one opened is the one the user acts on.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public final class Host {

    private static final List<FormView> VIEWS = new ArrayList<>();
    private static final List<String> REFUSALS = new ArrayList<>();

    private Host() {
    }

    /** Closes every view, empties the store and signs in as the user in the org. */
    public static void reset(long userId, long orgId) {
        VIEWS.clear();
        REFUSALS.clear();
        Store.get().reset();
        RequestContext.signIn(userId, orgId);
    }

    /** Opens a form with new data. */
    public static FormView open(String formId) {
        return open(formId, null);
    }

    /** Opens a form showing the stored row of the pk (new data when pk is null). */
    public static FormView open(String formId, Object pk) {
        return open(formId, pk, null);
    }

    /** Opens a form with new data or the stored row of the pk, and the custom parameters. */
    public static FormView open(String formId, Object pk, java.util.Map<String, Object> customParams) {
        Meta meta = Meta.of(formId);
        FormShowParameter parameter = meta.stored() ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (pk != null) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
        return open(parameter, null);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entityId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityId);
        return (ListView) open(parameter, null);
    }

    /** Opens the form of the parameters; null when a plug-in refuses it in preOpenForm. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        return open(parameter, parent, null);
    }

    /** Opens a form whose new data is the given object (a conversion's target bill, not saved). */
    public static FormView open(FormShowParameter parameter, FormView parent, DynamicObject newData) {
        FormView view;
        boolean opened;
        if (parameter instanceof ListShowParameter) {
            Meta meta = Meta.of(((ListShowParameter) parameter).getBillFormId());
            view = new ListView(meta, (ListShowParameter) parameter, parent);
            VIEWS.add(view);
            opened = view.open(meta.listPlugins());
        } else {
            Meta meta = Meta.of(parameter.getFormId());
            view = new FormView(meta, parameter, parent);
            view.newData = newData;
            VIEWS.add(view);
            opened = view.open(meta.plugins());
        }
        if (!opened) {
            VIEWS.remove(view);
            return null;
        }
        return view;
    }

    static void refused(String message) {
        REFUSALS.add(message);
    }

    /** The openings that plug-ins refused, with their messages; the driver prints and clears them. */
    public static List<String> refusals() {
        return REFUSALS;
    }

    static void closed(FormView view) {
        VIEWS.remove(view);
    }

    /** The view the user acts on: the last one opened that is still open and not shown inside another. */
    public static FormView top() {
        for (int i = VIEWS.size() - 1; i >= 0; i--) {
            if (!VIEWS.get(i).isEmbedded()) {
                return VIEWS.get(i);
            }
        }
        return null;
    }

    public static List<FormView> views() {
        return VIEWS;
    }

    static String describe(FormShowParameter parameter) {
        String id = parameter instanceof ListShowParameter ? "list " + ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            id += " pk=" + ((BillShowParameter) parameter).getPkId();
        }
        return id + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams());
    }
}
