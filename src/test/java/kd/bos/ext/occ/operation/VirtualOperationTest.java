package kd.bos.ext.occ.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.HostFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.BillList;
import kd.bos.list.HostListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VirtualOperationTest {

    @Test
    public void portalListRunsRealOperationOnlyWhenAuthorized() {
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        grant.set("userid", 7101L);
        grant.set("appid", "ocbmall");
        grant.set("formid", "vo_bill1");
        grant.set("opkey", "virtualsubmit");
        SaveServiceHelper.save(new DynamicObject[]{grant});
        HostListView view = portalList();

        RequestContext.get().setUserId("7101");
        OperationResult result = operation(view, "virtualsubmit", "submit", null).execute();
        assertTrue(result.isSuccess());
        assertEquals("submit", view.getInvocations().get(0).operateKey);
        assertEquals("true", view.getInvocations().get(0).variables.get("ishasright"));
        assertEquals("true", view.getInvocations().get(0).variables.get("isOnlyValidator"));
        assertEquals("true", view.getPageCache().get("hasRight"));

        RequestContext.get().setUserId("7102");
        result = operation(view, "virtualsubmit", "submit", null).execute();
        assertFalse(result.isSuccess());
        assertEquals(1, view.getInvocations().size());
        assertEquals(Collections.singletonList("您没有提交操作的权限,请联系管理员开通权限."), view.getTipNotifications());
    }

    @Test
    public void backOfficeRunsRealOperationAndShowsMessageOnlyWithSuccessMessage() {
        HostFormView view = new HostFormView(form("vo_bill2"));
        assertTrue(operation(view, "virtualsave", "save", "保存成功").execute().isShowMessage());
        assertFalse(operation(view, "virtualsave", "save", null).execute().isShowMessage());
        assertEquals(2, view.getInvocations().size());
        assertNull(view.getInvocations().get(0).variables.get("ishasright"));
    }

    @Test
    public void deleteAsksConfirmationCountingSelectedRowsAndNeedsSelectedData() {
        HostListView view = new HostListView(new ListShowParameter());
        VirtualOperation delete = operation(view, "virtualdelete", "delete", null);
        assertFalse(delete.execute().isSuccess());
        assertEquals(Collections.singletonList("请选择要执行的数据。"), view.getTipNotifications());

        view.<BillList>getControl("billlistap").select(1L, 2L, 3L);
        OperationResult result = delete.execute();
        assertFalse(result.isSuccess());
        assertTrue(view.getInvocations().isEmpty());
        HostFormView.Confirmation confirmation = view.getConfirmations().get(0);
        assertEquals("删除选中的3条记录后将无法恢复，\r\n确定要删除该记录吗？", confirmation.message);
        assertEquals(MessageBoxOptions.OKCancel, confirmation.options);
        assertEquals(ConfirmTypes.Delete, confirmation.confirmTypes);
        assertEquals("true", confirmation.callBack.getOperateOption().get("ishasright"));
        assertEquals("10000", delete.getOption().getVariableValue("batchop_batchsize"));
    }

    @Test
    public void deleteFromMessageCallBackRunsAtOnce() {
        HostFormView view = new HostFormView(form("vo_bill3"));
        VirtualOperation delete = operation(view, "virtualdelete", "delete", null);
        delete.getParameter().put("sourceName", "MessageCallBackType");
        assertTrue(delete.execute().isSuccess());
        assertEquals("delete", view.getInvocations().get(0).operateKey);
        assertEquals("10000", view.getInvocations().get(0).variables.get("batchop_batchsize"));
        assertTrue(view.getConfirmations().isEmpty());
    }

    @Test
    public void listNewSucceedsWithoutRunningAnything() {
        HostListView view = new HostListView(new ListShowParameter());
        OperationResult result = operation(view, "cp_new", "new", "新增成功").execute();
        assertTrue(result.isSuccess());
        assertFalse(result.isShowMessage());
        assertTrue(view.getInvocations().isEmpty());
    }

    @Test
    public void withoutCheckpermissionThePortalRunsTheRealOperationUnchecked() {
        RequestContext.get().setUserId("7103");
        HostListView view = portalList();
        assertTrue(operationWith(view, "virtualsubmit", "{\"realoperation\":\"submit\"}", null).execute().isSuccess());
        assertEquals("submit", view.getInvocations().get(0).operateKey);
    }

    private static VirtualOperation operation(HostFormView view, String key, String realOperation, String successMsg) {
        return operationWith(view, key, "{\"realoperation\":\"" + realOperation + "\",\"checkpermission\":true}", successMsg);
    }

    private static VirtualOperation operationWith(HostFormView view, String key, String json, String successMsg) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("parameter", json);
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("key", key);
        opMeta.put("name", Collections.singletonMap("zh_CN", "提交"));
        opMeta.put("parameter", parameter);
        opMeta.put("successmsg", successMsg);
        VirtualOperation operation = new VirtualOperation();
        operation.initialize(opMeta);
        operation.setView(view);
        return operation;
    }

    private static FormShowParameter form(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("ocdbd");
        return parameter;
    }

    /** A list of vo_bill1 opened in the portal (main page b2b_main). */
    private static HostListView portalList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("vo_bill1");
        parameter.setCustomParam("type", "list");
        HostListView view = new HostListView(parameter);
        view.setMainView(new HostFormView(form("b2b_main")));
        return view;
    }
}
