/*
 * Checks what afterBindData does to the portal main view when the new-portal parameter is on. It
 * caches the show parameter under the app id plus page id and shows the configured home form. It
 * also sets the caption, registers the page as main page, asks the client to load settings, sets
 * two control visibilities and counts the user's unread messages. A second bind with the parameter
 * off must set no visibility. bind() builds a fresh host view and runs the plugin on it; save()
 * persists records from name-value pairs.
 */
package kd.bos.ext.occ.plugin.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.HostFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;

public class PortalMainPluginTest {

    @Test
    public void bindOpensHomeFormAndRefreshesBadgeCount() throws Exception {
        save("portal_homesetting", "formid", "pm_home", "formname", "商城首页", "appid", "ocbmall");
        // User 7301 gets two unread ("0") messages and one read; user 7302 gets one unread. The
        // expected badge count of 2 therefore counts only the current user's unread messages.
        save("wf_msg_message", "receiver", 7301L, "readstate", "0");
        save("wf_msg_message", "receiver", 7301L, "readstate", "0");
        save("wf_msg_message", "receiver", 7301L, "readstate", "1");
        save("wf_msg_message", "receiver", 7302L, "readstate", "0");
        // The current user must match the receiver of the messages counted below.
        RequestContext.get().setUserId("7301");
        ParameterService.setSupportNewPortal(true);
        HostFormView view;
        try {
            view = bind();
        } finally {
            ParameterService.setSupportNewPortal(false);
        }
        // Anything bind queued on the thread pools has finished before the assertions read its
        // results.
        ThreadPools.awaitAll();

        String pageId = view.getPageId();
        // The cache key is the app id "ocbmall" followed by the page id.
        String cached = SessionManager.getCurrent().getPageCache("ocbmall" + pageId).get("FormShowParameter");
        assertEquals(pageId, JSON.parseObject(cached).getString("pageId"));
        assertEquals("pm_home", view.getShownForms().get(0).getFormId());
        assertEquals(Collections.singletonList("setCaption[门户]"), view.getClientCommands());
        assertEquals(pageId, SessionManager.getCurrent().getMainPageId(pageId));
        assertEquals(Collections.singletonList("loadSetting"), view.getClientCallBacks());
        // Key order is compared too: "usericon" is expected first and hidden, "taskandmsg" second
        // and shown.
        assertEquals(Arrays.asList("usericon", "taskandmsg"), Arrays.asList(view.getVisibility().keySet().toArray()));
        assertEquals(Arrays.asList(false, true), Arrays.asList(view.getVisibility().values().toArray()));
        assertEquals(Integer.valueOf(2), MessageCenterServiceHelper.getBadgeCount(7301L));

        // The parameter is off again here, so this bind is expected to change no visibility.
        assertTrue(bind().getVisibility().isEmpty());
    }

    /**
     * The form name doubles as the expected caption in "setCaption[门户]".
     */
    private static HostFormView bind() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("b2b_main");
        parameter.setFormName("门户");
        HostFormView view = new HostFormView(parameter);
        PortalMainPlugin plugin = new PortalMainPlugin();
        plugin.setView(view);
        plugin.afterBindData(new EventObject(plugin));
        return view;
    }

    private static void save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
