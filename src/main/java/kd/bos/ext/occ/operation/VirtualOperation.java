/*
 * A configurable operation that forwards to another operation named in its metadata. initialize
 * parses a JSON parameter into opParameter, and invokeOperation, isDelete and
 * beforeInvokeOperation read from it, so initialize must run first. invokeOperation may check
 * permission through the ocdbd PermService. It can return early for list cp_new and cp_copy, or
 * mark rights for mall and portal callers. It then either shows a delete confirmation or invokes
 * the real operation on the view.
 */
package kd.bos.ext.occ.operation;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 虚拟操作
 **/
public class VirtualOperation extends DefaultEntityOperate {

    /**
     * Holds checkpermission and, when configured, realoperation. If realoperation is absent,
     * toString() in invokeOperation and isDelete throws NullPointerException.
     */
    private Map<String, Object> opParameter = new HashMap<>(16);


    @Override
    public void initialize(Map<String, Object> opMeta) {

        super.initialize(opMeta);
        Map<String, Object> parameters = (Map<String, Object>) opMeta.get("parameter");
        // The default is stored before any early return, so the boolean cast in invokeOperation
        // always finds a value.
        opParameter.put("checkpermission", false);
        // A null parameters map throws here, because isEmpty is called without a null check.
        if (parameters.isEmpty()) {
            return;
        }
        // 从操作参数的json中读取真实操作和是否校验权限
        String parameterString = (String) parameters.get("parameter");
        // The nested string is JSON, for example
        // {"realoperation":"delete","checkpermission":true}.
        Map<String, Object> jsonMap = SerializationUtils.fromJsonString(parameterString, Map.class);
        if (jsonMap == null || jsonMap.isEmpty()) {
            return;
        }
        Object realOperation = jsonMap.get("realoperation");
        if (realOperation != null) {
            opParameter.put("realoperation", realOperation);
        }
        Object checkPermission = jsonMap.get("checkpermission");
        if (checkPermission != null) {
            opParameter.put("checkpermission", checkPermission);
        }

    }

    public OperationResult invokeOperation() {
        OperateOption option = getOption();

        String realOperationKey = opParameter.get("realoperation").toString();
        //按配置校验操作权限

        if ((boolean)opParameter.get("checkpermission")) {
            if (!hasRight()) {
                // A refused check returns a failed result, and the real operation is never
                // invoked.
                getView().showTipNotification(String.format("您没有%s操作的权限,请联系管理员开通权限.", this.getOperateName().getLocaleValue()));
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                return operationResult;
            }
        }

        // Delete calls carrying sourceName MessageCallBackType run directly instead of going
        // through beforeDelete's confirmation.
        if("delete".equalsIgnoreCase(realOperationKey) && "MessageCallBackType".equals(getParameter().get("sourceName"))){
            return this.getView().invokeOperation(realOperationKey, this.getOption());
        }

        // On a list view, cp_new and cp_copy return a silent success without invoking anything.
        if (this.getView() instanceof IListView && ("cp_new".equalsIgnoreCase(getOperateKey()) || "cp_copy".equalsIgnoreCase(getOperateKey()))) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            result.setShowMessage(false);
            result.setInteractionContext(null);
            return result;
        } else {
            // Mall and portal callers get hasRight cached and the ishasright and isOnlyValidator
            // variables set before the real operation runs.
            if (!isFromERP()) {
                getView().getPageCache().put("hasRight", "true");
                getOption().setVariableValue("isOnlyValidator", "true");
                option.setVariableValue("ishasright", "true");
            }
            if ("delete".equalsIgnoreCase(realOperationKey)) { //删除操作的时候增加二次确认的功能
                // beforeDelete only prompts and returns failure, so nothing is deleted in this
                // call.
                return beforeDelete();
            }
            OperationResult result = this.getView().invokeOperation(realOperationKey, option);
            // A null result is replaced with an empty, silent result, so the next line can clear
            // its interaction context.
            if (null == result) {
                result = new OperationResult();
                result.setShowMessage(false);
            }
            result.setInteractionContext(null);
            return result;
        }


    }

    /**
     * 是否需要选择数据
     *
     * @return
     */
    public boolean needSelectData() {
        return isDelete();
    }

    private boolean isDelete() {
        String realOperationKey = opParameter.get("realoperation").toString();
        // This comparison is case-sensitive, unlike the equalsIgnoreCase checks in
        // invokeOperation. A configured "Delete" therefore skips needSelectData and the batch size
        // change.
        return realOperationKey.equals("delete");
    }

    /**
     * 执行操作前设置操作参数
     *
     * @param result
     * @return
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (isDelete()) {
            // 删除时调大分批处理的批量大小
            this.getOption().setVariableValue("batchop_batchsize", "10000");
        }
        return super.beforeInvokeOperation(result);
    }

    /**
     * 表单信息
     */
    private class FormInfo {
        /**
         * 应用ID
         */
        private String appId;
        /**
         * 表单ID
         */
        private String formId;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }
    }

    /**
     * Access to form information
     *
     * @return
     */
    private FormInfo getFormId() {
        FormInfo formInfo = new FormInfo();
        formInfo.setFormId(this.getView().getFormShowParameter().getFormId());
        formInfo.setAppId(this.getView().getFormShowParameter().getAppId());
        // On a portal list page, the bill form id replaces the list form id and the app becomes
        // ocbmall. On a mobile model, the entity type id is used with the root page's app id.
        if (this.isFromPortal()) {
            Object type = this.getView().getFormShowParameter().getCustomParams().get("type");
            if (type != null && type.toString().equalsIgnoreCase("list")) {
                // The cast relies on the type=list custom parameter appearing only on list show
                // parameters.
                formInfo.setFormId(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
                formInfo.setAppId("ocbmall");
            }
        } else if (this.getView().getFormShowParameter().getFormConfig().getModelType().indexOf("mobile") >= 0) {
            formInfo.setFormId(this.getView().getFormShowParameter().getFormConfig().getEntityTypeId());
            formInfo.setAppId(this.getRootView(this.getView()).getFormShowParameter().getFormConfig().getAppId());
        }
        return formInfo;
    }


    /**
     * Is permitted or not
     *
     * @return
     */
    private boolean hasRight() {
        // Only mall and portal callers reach the permission service.
        if (isFromERP()) {
            //内部引入,全部放通
            return true;
        }
        FormInfo formInfo = getFormId();
        // The service answer is cast to boolean, keyed by current user id, app id, form id and the
        // virtual operation key.
        return (boolean) DispatchServiceHelper.invokeBizService("occ",
                "ocdbd", "PermService", "isAuthorized",
                new Object[]{RequestContext.get().getCurrUserId(), formInfo.getAppId(), formInfo.getFormId(), getOperateKey()});
    }

    /**
     * 是否显示操作结果信息：仅在有成功提示信息时显示
     *
     * @param operationResult
     * @return
     */
    @Override
    protected boolean isShowMessage(OperationResult operationResult) {
        // The base class's refusal wins. After that, a message shows only when a non-blank success
        // message exists.
        Boolean showMessage = super.isShowMessage(operationResult);
        if (!showMessage) {
            return false;
        }
        if (operationResult == null) {
            return false;
        }
        if (getSuccessMsg() != null && !StringUtils.isBlank(getSuccessMsg().toString())) {
            return true;
        }
        return false;
    }

    private boolean isFromMall() {
        // With no main view, the empty id makes this false.
        String mainViewId = this.getView().getMainView() != null ? this.getView().getMainView().getEntityId() : "";
        return mainViewId.equalsIgnoreCase("b2b_mall");
    }

    /**
     * 获取根页面视图
     *
     * @param view
     * @return
     */
    private IFormView getRootView(IFormView view) {
        return view.getViewNoPlugin(this.getView().getFormShowParameter().getRootPageId());
    }

    /**
     * 是否来自门户
     *
     * @return
     */
    private boolean isFromPortal() {
        String queryString = RequestContext.get().getQueryString();
        String mainViewId = this.getView().getMainView() != null ? this.getView().getMainView().getEntityId() : "";
        // && binds tighter than ||. So a query string "_p=occ&x=1" alone returns true, as does a
        // b2b_main main view with an empty query string.
        return queryString != null && !queryString.trim().equals("") && queryString.indexOf("_p=occ") >= 0
                || mainViewId.equalsIgnoreCase("b2b_main");
    }

    private boolean isFromERP() {
        // ERP means neither mall nor portal, which includes hasRight's unconditional pass.
        return !isFromMall() && !isFromPortal();
    }

    /**
     * 删除前弹出二次确认提示
     */
    private OperationResult beforeDelete() {
        BillList billList = this.getView().getControl("billlistap");
        // The count comes from the billlistap grid, or 0 without it. With 3 rows selected, the
        // prompt reads 删除选中的3条记录….
        String message = MessageFormat.format("删除选中的{0}条记录后将无法恢复，\r\n确定要删除该记录吗？", billList != null ? billList.getSelectedRows().size() : 0);
        this.setConfirmMessage(message);
        this.setConfirmTypes(ConfirmTypes.Delete);
        OperationResult operationResult = new OperationResult();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
        String confirmTip = this.getConfirmMessage() + "";
        // ishasright is placed on the callback's option, so the confirmed follow-up carries the
        // right flag.
        confirmCallBacks.getOperateOption().put("ishasright", "true");
        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, getConfirmTypes(), confirmCallBacks);
        operationResult.setSuccess(false);
        return operationResult;
    }

}
