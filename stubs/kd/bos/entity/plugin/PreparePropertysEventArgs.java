// Stand-in for the host platform's kd.bos.entity.plugin.PreparePropertysEventArgs: the fields that
// the operation loads for its plug-ins.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
