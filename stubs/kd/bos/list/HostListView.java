// Stand-in for the host platform's list view (kd.bos.list.IListView implementation): an open list
// form with its bill list control "billlistap", recording like HostFormView.
package kd.bos.list;

import kd.bos.form.HostFormView;

public class HostListView extends HostFormView implements IListView {

    public HostListView(ListShowParameter listShowParameter) {
        super(listShowParameter);
        addControl("billlistap", new BillList());
    }
}
