/*
 * Runs when the portal main form has bound its data and turns it into the mall portal. It caches
 * the form's own show parameter under a page key of "ocbmall" plus the page id, opens the home
 * form that a remote service returns, and sets the client caption. It then registers the page as
 * the main page, switches two controls when the new portal is supported, and refreshes the user's
 * message badge on a pool thread.
 */
package kd.bos.ext.occ.plugin.mall;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;

public class PortalMainPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        //缓存信息
        SessionManager.getCurrent().getPageCache("ocbmall" + getView().getPageId()).put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(getView().getFormShowParameter()));
        // The home form's show parameter comes from a dispatched call to PortalService in the
        // occ/ocbmall service with no arguments, and the cast requires that call to return a
        // FormShowParameter.
        FormShowParameter mainForm = (FormShowParameter) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "PortalService", "getMallHomeFormShowParameter", new Object[0]);
        getView().showForm(mainForm);
        // The caption is the name of this portal form, not of the home form just opened.
        setTitle(getView().getFormShowParameter().getFormName());
        //进行主页面设置 让子页面可以获取到主动态id
        SessionManager.getCurrent().putMainPageId(getView().getPageId(), getView().getPageId());
        getView().addClientCallBack("loadSetting");
        boolean isUseNewPortal = ParameterService.isSupportNewPortal();
        if(isUseNewPortal){
            // With the new portal, the user icon is hidden and the task and message area is shown
            // in its place.
            getView().setVisible(false, new String[]{"usericon"});
            getView().setVisible(true, new String[]{"taskandmsg"});
        }
        showMessageCount();
    }
    private void setTitle(String title) {
            getView().executeClientCommand("setCaption", new Object[]{title});
        }
    private void showMessageCount() {
        String userIdStr = RequestContext.get().getUserId();
        List<Long> userIds = new ArrayList();
        // Long.parseLong throws NumberFormatException if the current user id is not numeric.
        userIds.add(Long.parseLong(userIdStr));
        ThreadPools.executeOnce("MainPagePlugin-updateBadgeCount", () ->
            MessageCenterServiceHelper.updateBadgeCount(userIds));
    }

}
