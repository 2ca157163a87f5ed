// Stand-in for the host platform's kd.bos.form.ConfirmCallBackListener: whom the host calls back
// when the user answers a confirmation, with the operate option variables of that call.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;
    private final Map<String, String> operateOption = new HashMap<>();

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Map<String, String> getOperateOption() {
        return operateOption;
    }
}
