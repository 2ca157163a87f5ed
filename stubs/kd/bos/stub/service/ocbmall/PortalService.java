// Replacement for the ocbmall app's PortalService, which the host dispatches to: the mall's home
// form, as configured in host data (portal_homesetting; the latest setting wins).
package kd.bos.stub.service.ocbmall;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PortalService {

    public FormShowParameter getMallHomeFormShowParameter() {
        DynamicObjectCollection settings = QueryServiceHelper.query("portal_homesetting", "formid,formname,appid",
                new QFilter[0]);
        if (settings.isEmpty()) {
            return null;
        }
        DynamicObject setting = settings.get(settings.size() - 1);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(setting.getString("formid"));
        parameter.setFormName(setting.getString("formname"));
        parameter.setAppId(setting.getString("appid"));
        return parameter;
    }
}
