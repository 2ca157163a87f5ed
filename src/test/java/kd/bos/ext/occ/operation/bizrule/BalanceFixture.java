package kd.bos.ext.occ.operation.bizrule;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDatabase;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Host data for the balance tests: a code rule, an org, a customer, rules and test_bill bills. */
public class BalanceFixture {

    /** A business rule that fails after the balance update, so the host rolls the operation back. */
    public static class FailingRule extends AbstractOpBizRuleAction {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            throw new KDBizException("a later rule failed");
        }
    }

    static DynamicObject org;
    static DynamicObject customer;

    static void reset() {
        HostDatabase.get().clear();
        save("bos_coderule", "number", "CR", "bizobject", "ocdbd_rebateaccount", "enable", "1", "prefix", "RA", "seriallength", 3);
        org = save("bos_org", "number", "O1");
        customer = save("bd_customer", "number", "C1");
    }

    static DynamicObject save(String entity, Object... values) {
        return save(set(BusinessDataServiceHelper.newDynamicObject(entity), values));
    }

    static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    static DynamicObject set(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    static DynamicObject addRow(DynamicObject object, String entry, Object... values) {
        return set(object.getDynamicObjectCollection(entry).addNew(), values);
    }

    /**
     * An audited, enabled rule of test_bill (not saved yet): dimensions customer and org, balance
     * from the entry amount, and flow columns for the bill, the entry row and the amount.
     */
    static DynamicObject rule(String updateType, String updateOps, String rollbackOps) {
        DynamicObject rule = set(BusinessDataServiceHelper.newDynamicObject("ocdbd_balupdaterule"), "number", "R",
                "srcbill", "test_bill", "balobj", "ocdbd_rebateaccount", "updatetype", updateType, "updateopval", updateOps,
                "rollbackopval", rollbackOps, "status", "C", "enable", "1");
        addRow(rule, "dimdataentity", "dimbalcol", "customer", "dimvaltype", "1", "dimbillcol", "customer");
        addRow(rule, "dimdataentity", "dimbalcol", "org", "dimvaltype", "1", "dimbillcol", "org");
        addRow(rule, "updatedataentity", "updatebalcol", "balance", "updatevaltype", "1", "updatebillcol", "amount", "isrollback", true);
        String[][] flows = {{"sourcebillid", "id"}, {"sourcebillno", "billno"}, {"entry", "entryentity.id"}, {"changeamount", "amount"}};
        for (String[] flow : flows) {
            addRow(rule, "flowdataentity", "flowcol", flow[0], "flowvaltype", "1", "flowbillcol", flow[1]);
        }
        addRow(rule, "flowdataentity", "flowcol", "billentity", "flowvaltype", "2", "flowfixedvalue", "{\"expression\":\"test_bill\"}");
        return rule;
    }

    /** A saved test_bill of the fixture's customer and org with one entry row per amount. */
    static DynamicObject bill(String billNo, String... amounts) {
        DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject("test_bill"), "billno", billNo,
                "billstatus", "A", "org", org, "customer", customer);
        for (String amount : amounts) {
            addRow(bill, "entryentity", "amount", new BigDecimal(amount));
        }
        return save(bill);
    }

    static OperationResult run(String operation, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operation, "test_bill", bills, OperateOption.create());
    }

    static List<DynamicObject> load(String entity) {
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", new QFilter[0]));
    }

    /** The balance of the only account, or null when there is none. */
    static BigDecimal balance() {
        List<DynamicObject> accounts = load("ocdbd_rebateaccount");
        return accounts.isEmpty() ? null : accounts.get(0).getBigDecimal("balance");
    }

    /** The flow records' statuses and change amounts, such as "A:300". */
    static String records() {
        StringBuilder text = new StringBuilder();
        for (DynamicObject record : load("occba_flowrecord")) {
            text.append(text.length() == 0 ? "" : ",").append(record.getString("flowstatus")).append(":")
                    .append(record.getBigDecimal("changeamount").stripTrailingZeros().toPlainString());
        }
        return text.toString();
    }
}
