// Stand-in for the host platform's kd.bos.entity.SubEntryType: the row type of a sub entry (an
// entry inside an entry row).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
