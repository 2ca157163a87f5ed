// Stand-in for the host platform's kd.bos.entity.operate.OperationTypeCache: whether an operation
// type works on the entity's data (save, audit, delete ...) or only on the form (close, refresh ...).
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
    private static final List<String> FORM_ONLY = Arrays.asList("close", "refresh", "new", "copy", "donothing");

    public static boolean isEntityOperation(String operationType) {
        return operationType != null && !FORM_ONLY.contains(operationType.toLowerCase());
    }
}
