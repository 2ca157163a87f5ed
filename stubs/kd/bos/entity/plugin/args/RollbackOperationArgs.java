// Stand-in for the host platform's kd.bos.entity.plugin.args.RollbackOperationArgs: the bills of an
// operation that the host rolls back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {
    private final DynamicObject[] dataEntitys;

    public RollbackOperationArgs(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
