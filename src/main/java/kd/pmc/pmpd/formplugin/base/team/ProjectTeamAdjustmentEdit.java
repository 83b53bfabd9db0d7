/*
 * Form plugin for adjusting a project team, registered as a row-click listener. Its page-release,
 * before-bind and before-operation hooks pass the event on to AbstractFormPlugin, and its public
 * propertyChanged override takes no action. The private helpers for saving, adding and deleting
 * tree nodes, loading data, locking and reacting to a team name change have no statements.
 * getAllTeamInfo ignores its input and returns a new list.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 项目团队调整表单插件
 */
public class ProjectTeamAdjustmentEdit extends AbstractFormPlugin implements RowClickEventListener {
    private static String GROUPID = "EDIT";
    /**
     * Class-wide logger.
     */
    private static final Log logger = LogFactory.getLog(ProjectTeamAdjustmentEdit.class);



    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs event) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

    }




    private void save(BeforeDoOperationEventArgs e) {

    }

    private void updateProjectTeamObj(DynamicObject projectTeamObj, String teamId, DynamicObjectCollection teamColl) {
    }
    private void delNode(int[] lines) {
    }

    private void addNode(int[] lines) {

    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
    }

    private void teamNameChange() {
    }
    private void initData(Long id) {
    }

    private List<ComboItem> getAllTeamInfo(DynamicObjectCollection teamDynColl) {
        // The capacity of 16 only sizes the backing array; the list returned is empty whatever
        // collection is passed in.
        return new ArrayList<>(16);
    }

    private void setLock(String id) {
    }
}
