// Stand-in for the host platform's kd.bos.form.IFormView: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    <T> T getControl(String key);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack);

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String callBackId);

    void setVisible(Boolean visible, String... keys);
}
