// Stand-in for the host platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers
// from the entity's enabled code rule (host data, bos_coderule): its prefix and a running serial.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /** The enabled code rule of the entity, or null. */
    public static CodeRuleInfo getCodeRule(String entityKey, DynamicObject dataEntity, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entityKey).and("enable", "=", "1");
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id", filter.toArray());
        return rule == null ? null : new CodeRuleInfo(rule.getPkValue());
    }

    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRule.getId(), "bos_coderule");
        int serial = rule.getInt("currentserial") + 1;
        rule.set("currentserial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("seriallength")) + "d", serial);
    }
}
