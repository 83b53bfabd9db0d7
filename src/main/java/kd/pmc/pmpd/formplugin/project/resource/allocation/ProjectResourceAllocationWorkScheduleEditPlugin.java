/*
 * Fills the work-schedule entry grid of a new bill from a JSON array passed by the opening form in
 * the custom parameter "data". afterCreateNewData reads that string, parses it and hands it to
 * fillEntrys, which adds one row per array element and then copies each object's start, end,
 * entryId and project values into the row at the same index. The OK and cancel buttons are
 * registered for clicks, but the click handler only reads the event source.
 */
package kd.pmc.pmpd.formplugin.project.resource.allocation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

public class ProjectResourceAllocationWorkScheduleEditPlugin extends AbstractBillPlugIn {

    private String btnCancel = "btncancel";
    private String btnOk = "btnok";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass "data" as a String holding a JSON array; when the parameter is
        // absent, the entry grid is left as created.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object dataParam = customParams.get("data");
        if(null != dataParam) {
            String workJsonArrayStr = (String) dataParam;
            JSONArray workJsonArray = JSONArray.parseArray(workJsonArrayStr);
            fillEntrys(workJsonArray);
        }

    }

    private void fillEntrys(JSONArray workJsonArray){
        if(null == workJsonArray) {
            return;
        }
        // All rows are added first so that every index used by the setValue calls below already
        // exists.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        int size = workJsonArray.size();
        for(int i=0; i<size; i++){
            entrys.addNew();

        }
        for(int i=0; i<workJsonArray.size(); i++){
            Object element = workJsonArray.get(i);
            // An element that is not a JSON object still gets its row, which is left empty.
            if(element instanceof JSONObject){
                JSONObject jsonObject = (JSONObject)element;
                Date begindate = jsonObject.getDate("start");
                Date enddate = jsonObject.getDate("end");
                Long entryId = jsonObject.getLong("entryId");
                Long project = jsonObject.getLong("project");
                this.getModel().setValue("begintime", begindate, i);
                this.getModel().setValue("endtime", enddate, i);
                // The incoming "entryId" is stored in the project-team lookup field of the row.
                this.getModel().setValue("pmpdprojectteamf7", entryId, i);
                this.getModel().setValue("project", project, i);

            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{this.btnCancel,this.btnOk});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
    }
}
