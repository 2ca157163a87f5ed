// Stand-in for the host platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an
// entity operation as the host does. The operation's business rules are named in the entity's
// schema ("bizrules" of the operation); the host sets their context, calls onPreparePropertys,
// does the operation's own work in a transaction (audit sets billstatus "C", unaudit "A", delete
// deletes the bills, any other type saves them), calls endOperationTransaction, and commits. When
// anything fails the transaction is undone and each rule's rollbackOperation is called.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDatabase;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> operateMeta = entityType.getOperations().stream()
                .filter(op -> operationKey.equals(op.get("key"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(entityNumber + "没有操作" + operationKey));
        List<AbstractOpBizRuleAction> rules = new ArrayList<>();
        OperationResult result = new OperationResult();
        try {
            for (Object ruleClass : (List<?>) operateMeta.getOrDefault("bizrules", new ArrayList<>())) {
                AbstractOpBizRuleAction rule = (AbstractOpBizRuleAction) Class.forName((String) ruleClass).newInstance();
                rule.setContext(entityType, operateMeta, option, new OperationContext());
                rule.onPreparePropertys(new PreparePropertysEventArgs());
                rules.add(rule);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String type = (String) operateMeta.get("type");
                for (DynamicObject bill : dataEntities) {
                    if ("delete".equals(type)) {
                        HostDatabase.get().delete(entityNumber, bill.getPkValue());
                    } else {
                        if ("audit".equals(type) || "unaudit".equals(type)) {
                            bill.set("billstatus", "audit".equals(type) ? "C" : "A");
                        }
                        HostDatabase.get().save(bill);
                    }
                }
                for (AbstractOpBizRuleAction rule : rules) {
                    rule.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
                }
                handle.commit();
            } catch (RuntimeException e) {
                handle.markRollback();
                for (AbstractOpBizRuleAction rule : rules) {
                    rule.rollbackOperation(new RollbackOperationArgs(dataEntities));
                }
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                if (e instanceof KDInteractionException) {
                    result.setInteractionContext(((KDInteractionException) e).getInteractionContext());
                    result.setMessage(((KDInteractionException) e).getInteractionContext().getSimpleMessage());
                }
            }
        }
        return result;
    }
}
