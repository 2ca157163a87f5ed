// Replacement for the ocdbd app's PermService, which the host dispatches to: function permissions
// granted to users (host data perm_grant).
package kd.bos.stub.service.ocdbd;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermService {

    public boolean isAuthorized(Long userId, String appId, String formId, String opKey) {
        QFilter filter = new QFilter("userid", "=", userId);
        filter.and(new QFilter("appid", "=", appId));
        filter.and(new QFilter("formid", "=", formId));
        filter.and(new QFilter("opkey", "=", opKey));
        return QueryServiceHelper.exists("perm_grant", filter.toArray());
    }
}
