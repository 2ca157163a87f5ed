// Stand-in for the host platform's kd.bos.form.plugin.AbstractFormPlugin: a form plug-in, given its
// view by the host and called on the form's events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void afterBindData(EventObject e) {
    }
}
