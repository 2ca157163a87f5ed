// Stand-in for the host platform's kd.bos.coderule.api.CodeRuleInfo: a code rule (bos_coderule row).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
