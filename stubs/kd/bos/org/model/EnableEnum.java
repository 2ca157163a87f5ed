// Stand-in for the host platform's kd.bos.org.model.EnableEnum: enabled or disabled, stored as "1" or "0".
package kd.bos.org.model;

public enum EnableEnum {
    Enable("1"), Disable("0");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
