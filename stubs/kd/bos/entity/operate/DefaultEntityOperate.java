// Stand-in for the host platform's kd.bos.entity.operate.DefaultEntityOperate: a form operation
// configured by its operation metadata, run by the host through execute().
package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

public class DefaultEntityOperate {

    private Map<String, Object> opMeta;
    private IFormView view;
    private final OperateOption option = OperateOption.create();
    private String confirmMessage;
    private ConfirmTypes confirmTypes;

    /** Keeps the operation metadata: key, name, parameter, successmsg. */
    public void initialize(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
    }

    /**
     * The host's flow when the user runs the operation: a list operation that needs selected data
     * is refused without it; then beforeInvokeOperation, invokeOperation and isShowMessage.
     */
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        if (needSelectData() && view instanceof IListView) {
            BillList billList = view.getControl("billlistap");
            if (billList == null || billList.getSelectedRows().isEmpty()) {
                view.showTipNotification("请选择要执行的数据。");
                result.setSuccess(false);
                return result;
            }
        }
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        result = invokeOperation();
        result.setShowMessage(isShowMessage(result));
        return result;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    /** Runs this operation on its view. */
    public OperationResult invokeOperation() {
        return view.invokeOperation(getOperateKey(), option);
    }

    protected boolean isShowMessage(OperationResult result) {
        return result != null && result.isShowMessage();
    }

    public boolean needSelectData() {
        return false;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return (String) opMeta.get("key");
    }

    public LocaleString getOperateName() {
        return toLocaleString(opMeta.get("name"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameter() {
        return (Map<String, Object>) opMeta.get("parameter");
    }

    public LocaleString getSuccessMsg() {
        return toLocaleString(opMeta.get("successmsg"));
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    public ConfirmTypes getConfirmTypes() {
        return confirmTypes;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }

    @SuppressWarnings("unchecked")
    private static LocaleString toLocaleString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) value);
        }
        return new LocaleString(value.toString());
    }
}
