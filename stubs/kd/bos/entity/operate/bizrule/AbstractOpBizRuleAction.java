// Stand-in for the host platform's kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction: an
// operation business rule. The host sets its context and calls its events.
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOpBizRuleAction {
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    protected OperateOption operateOption;
    protected OperationContext operationContext;

    /** Called by the host before the operation runs. */
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption operateOption,
                           OperationContext operationContext) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.operateOption = operateOption;
        this.operationContext = operationContext;
    }

    public OperationContext getOperationContext() {
        return operationContext;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }
}
