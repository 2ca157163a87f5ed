// Stand-in for the host platform's kd.bos.entity.operate.OperationContext: data that an operation's
// plug-ins keep from one event to the next.
package kd.bos.entity.operate;

import java.util.Map;

public class OperationContext {
    private Map<String, Object> parameter;

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }
}
