package example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.occ.operation.VirtualOperation;
import kd.bos.ext.occ.plugin.botp.SaleOutPushRebateBaseTabConvertPlugin;
import kd.bos.ext.occ.plugin.mall.PortalMainPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.HostFormView;
import kd.bos.list.BillList;
import kd.bos.list.HostListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Does the host platform's part for each plug-in of this project, on the in-memory stand-in of
 * the host (stubs/), and prints what each plug-in did.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        Logger.getLogger("").setLevel(Level.WARNING);
        runBalanceUpdate();
        runOtherPlugins();
    }

    // ===== balance updates (UpdateBalanceOpAction) =====
    static void runBalanceUpdate() throws Exception {
        // host data: the account entity's code rule, an organization, a customer, a flow type,
        // a balance update rule for demo_salebill (audit adds, unaudit undoes) and a bill
        RequestContext.get().setUserId("1001");
        saveHostData("bos_coderule", "number", "CR-RA", "bizobject", "ocdbd_rebateaccount", "enable", "1",
                "prefix", "RA-", "seriallength", 4);
        DynamicObject org = saveHostData("bos_org", "number", "ORG-S", "name", "华南销售公司");
        DynamicObject customer = saveHostData("bd_customer", "number", "CUS-M", "name", "明远商贸");
        DynamicObject flowType = saveHostData("ocdbd_balflowtype", "number", "FT-01", "name", "返利入账",
                "updatetrans", "O", "rollbacktrans", "I", "status", "C", "enable", "1");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ocdbd_balupdaterule");
        setValues(rule, "number", "BUR-01", "name", "销售单审核增加返利", "srcbill", "demo_salebill",
                "balobj", "ocdbd_rebateaccount", "updatetype", "0", "updateopval", ",audit,", "rollbackopval", ",unaudit,",
                "status", "C", "enable", "1", "priority", 1);
        for (String dimension : new String[]{"customer", "org"}) {
            addRow(rule, "dimdataentity", "dimbalcol", dimension, "dimvaltype", "1", "dimbillcol", dimension);
        }
        addRow(rule, "updatedataentity", "updatebalcol", "balance", "updatevaltype", "1", "updatebillcol", "amount",
                "isrollback", true);
        String[][] flowColumns = {{"sourcebillid", "id"}, {"sourcebillno", "billno"}, {"entry", "entryentity.id"},
                {"customer", "customer"}, {"org", "org"}, {"changeamount", "amount"}};
        for (String[] column : flowColumns) {
            addRow(rule, "flowdataentity", "flowcol", column[0], "flowvaltype", "1", "flowbillcol", column[1]);
        }
        addRow(rule, "flowdataentity", "flowcol", "billentity", "flowvaltype", "2",
                "flowfixedvalue", "{\"expression\":\"demo_salebill\"}");
        addRow(rule, "flowdataentity", "flowcol", "balflowtype", "flowvaltype", "2",
                "flowfixedvalue", "{\"expression\":\"" + flowType.getPkValue() + "\"}");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_salebill");
        setValues(bill, "billno", "XS-0001", "billstatus", "A", "org", org, "customer", customer);
        addRow(bill, "entryentity", "amount", new BigDecimal("300"));
        addRow(bill, "entryentity", "amount", new BigDecimal("200"));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        for (String operation : new String[]{"audit", "unaudit"}) {
            System.out.println("== UpdateBalanceOpAction: " + operation + " of XS-0001 (amounts 300 and 200) ==");
            OperationResult result = OperationServiceHelper.executeOperate(operation, "demo_salebill",
                    new DynamicObject[]{bill}, OperateOption.create());
            System.out.println("operation success=" + result.isSuccess());
            print("ocdbd_rebateaccount", "number,customer.name,org.name,balance,occupyamount,availablebalance");
            print("occba_flowrecord", "id,operation,flowstatus,sourcebillno,entry,changeamount,amountvalue,"
                    + "transaction,beforeamount,afteramount,rebateaccount.number");
        }
    }

    private static void setValues(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
    }

    private static void addRow(DynamicObject object, String entry, Object... values) {
        setValues(object.getDynamicObjectCollection(entry).addNew(), values);
    }

    private static void print(String entity, String fields) {
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null)) {
            StringBuilder line = new StringBuilder("  " + entity + ":");
            for (String field : fields.split(",")) {
                line.append(" ").append(field).append("=").append(row.get(field));
            }
            System.out.println(line);
        }
    }

    // ===== VirtualOperation, the conversion plug-in and PortalMainPlugin =====
    static void runOtherPlugins() throws Exception {
        // host data: organizations, a customer, signing entities, a channel, a permission, the
        // portal's home form and a user's messages
        DynamicObject orgA = saveHostData("bos_org", "number", "EX-ORG-A", "name", "华东销售公司");
        DynamicObject orgB = saveHostData("bos_org", "number", "EX-ORG-B", "name", "华东结算中心");
        DynamicObject customer = saveHostData("bd_customer", "number", "EX-CUS-1", "name", "星河商贸");
        saveHostData("ocdbd_contparties", "number", "EX-CP-1", "name", "华东签约主体",
                "org", orgA, "frepresentativeorg", orgB, "enable", "1");
        saveHostData("ocdbd_contparties", "number", "EX-CP-2", "name", "停用签约主体",
                "org", orgB, "frepresentativeorg", orgA, "enable", "0");
        saveHostData("ocdbd_contparties", "number", "EX-CP-3", "name", "华东结算签约主体",
                "org", orgB, "frepresentativeorg", orgA, "enable", "1");
        saveHostData("ocdbd_channel", "number", "EX-CH-1", "name", "星河渠道", "customer", customer, "enable", "1");
        DynamicObject customer2 = saveHostData("bd_customer", "number", "EX-CUS-2", "name", "云帆贸易");
        saveHostData("ocdbd_channel", "number", "EX-CH-2", "name", "云帆渠道", "customer", customer2, "enable", "1");
        saveHostData("perm_grant", "userid", 1001L, "appid", "ocbmall", "formid", "demo_order",
                "opkey", "virtualsubmit");
        saveHostData("portal_homesetting", "formid", "ocbmall_home", "formname", "商城首页", "appid", "ocbmall");
        saveHostData("wf_msg_message", "title", "订单已发货", "receiver", 1001L, "readstate", "0");
        saveHostData("wf_msg_message", "title", "返利已到账", "receiver", 1001L, "readstate", "0");
        saveHostData("wf_msg_message", "title", "欢迎使用", "receiver", 1001L, "readstate", "1");

        System.out.println("== VirtualOperation ==");
        RequestContext.get().setUserId("1001");
        runVirtualOperation("back office, virtualsubmit", orderView(false), "virtualsubmit", "submit");
        runVirtualOperation("portal, user 1001 (granted)", orderView(true), "virtualsubmit", "submit");
        RequestContext.get().setUserId("1002");
        runVirtualOperation("portal, user 1002 (not granted)", orderView(true), "virtualsubmit", "submit");
        HostListView list = new HostListView(new ListShowParameter());
        list.<BillList>getControl("billlistap").select(11L, 12L);
        runVirtualOperation("back office list, virtualdelete of 2 rows", list, "virtualdelete", "delete");

        System.out.println("== SaleOutPushRebateBaseTabConvertPlugin ==");
        DynamicObject[] bills = {rebateBill("EX-RB-1", orgA, orgB, customer),
                rebateBill("EX-RB-2", orgB, orgA, customer2)};
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        targets.add("demo_rebatebill", bills);
        SaleOutPushRebateBaseTabConvertPlugin convert =
                new SaleOutPushRebateBaseTabConvertPlugin();
        convert.setTgtMainType(EntityMetadataCache.getDataEntityType("demo_rebatebill"));
        convert.afterConvert(new AfterConvertEventArgs(targets));
        for (DynamicObject bill : bills) {
            System.out.println(bill.getString("billno") + ": signentity=" + numberOf(bill, "signentity")
                    + ", channel=" + numberOf(bill, "channel") + ", customer=" + numberOf(bill, "customer"));
        }

        System.out.println("== PortalMainPlugin ==");
        RequestContext.get().setUserId("1001");
        ParameterService.setSupportNewPortal(true);
        FormShowParameter portalPage = new FormShowParameter();
        portalPage.setFormId("b2b_main");
        portalPage.setFormName("订货门户");
        portalPage.setPageId("portalpage1");
        HostFormView portal = new HostFormView(portalPage);
        PortalMainPlugin portalPlugin = new PortalMainPlugin();
        portalPlugin.setView(portal);
        portalPlugin.afterBindData(new EventObject(portalPlugin));
        ThreadPools.awaitAll();
        SessionManager session = SessionManager.getCurrent();
        System.out.println("page cache ocbmallportalpage1: "
                + session.getPageCache("ocbmallportalpage1").get("FormShowParameter"));
        System.out.println("home form opened: " + portal.getShownForms().get(0).getFormId() + " "
                + portal.getShownForms().get(0).getFormName());
        System.out.println("client commands: " + portal.getClientCommands() + ", callbacks: "
                + portal.getClientCallBacks() + ", visibility: " + portal.getVisibility());
        System.out.println("main page id: " + session.getMainPageId("portalpage1") + ", badge count of user 1001: "
                + MessageCenterServiceHelper.getBadgeCount(1001L));
    }

    private static DynamicObject saveHostData(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** A demo_order form opened in the back office, or in the portal (main page b2b_main). */
    private static HostFormView orderView(boolean inPortal) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("demo_order");
        parameter.setAppId("ocbmall");
        HostFormView view = new HostFormView(parameter);
        if (inPortal) {
            FormShowParameter main = new FormShowParameter();
            main.setFormId("b2b_main");
            view.setMainView(new HostFormView(main));
        }
        return view;
    }

    /** Runs a virtual operation (checkpermission on) as the host does, and prints what the view recorded. */
    private static void runVirtualOperation(String label, HostFormView view, String key,
            String realOperation) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("parameter", "{\"realoperation\":\"" + realOperation + "\",\"checkpermission\":true}");
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("key", key);
        String name = "delete".equals(realOperation) ? "删除" : "提交";
        opMeta.put("name", Collections.singletonMap("zh_CN", name));
        opMeta.put("parameter", parameter);
        opMeta.put("successmsg", "操作成功");
        VirtualOperation operation = new VirtualOperation();
        operation.initialize(opMeta);
        operation.setView(view);
        OperationResult result = operation.execute();
        System.out.println(label + ": success=" + result.isSuccess() + ", showMessage=" + result.isShowMessage()
                + ", operations run=" + view.getInvocations() + ", tips=" + view.getTipNotifications());
        for (HostFormView.Confirmation confirmation : view.getConfirmations()) {
            System.out.println("  confirmation (" + confirmation.confirmTypes + "): "
                    + confirmation.message.replace("\r\n", " ") + " batch size "
                    + operation.getOption().getVariableValue("batchop_batchsize"));
        }
    }

    private static DynamicObject rebateBill(String billNo, Object saleOrg, Object settleOrg, Object customer) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_rebatebill");
        bill.set("billno", billNo);
        bill.set("saleorgid", saleOrg);
        bill.set("settleorgid", settleOrg);
        bill.set("settlecustomerid", customer);
        return bill;
    }

    private static String numberOf(DynamicObject bill, String key) {
        DynamicObject value = bill.getDynamicObject(key);
        return value == null ? "none" : value.getString("number") + " " + value.getString("name");
    }
}
