/* Stand-in for the host platform: the view of an open form, which records what the user sees. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);
}
