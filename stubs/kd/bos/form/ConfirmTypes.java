// Stand-in for the host platform's kd.bos.form.ConfirmTypes: the kind of a confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Delete
}
