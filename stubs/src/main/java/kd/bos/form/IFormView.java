/* Stand-in for the host platform: the view of an open form, which records what the user sees. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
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

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showTipNotification(String message);

    void showTipNotification(String message, int milliseconds);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void openUrl(String url);

    void sendFormAction(IFormView view);

    void setFormTitle(LocaleString title);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);
}
