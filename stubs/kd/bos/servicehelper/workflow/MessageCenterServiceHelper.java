// Stand-in for the host platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: the
// message center's badge count, the number of a user's unread messages (wf_msg_message).
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MessageCenterServiceHelper {

    private static final Map<Long, Integer> BADGE_COUNTS = new ConcurrentHashMap<>();

    public static void updateBadgeCount(List<Long> userIds) {
        for (Long userId : userIds) {
            QFilter filter = new QFilter("receiver", "=", userId);
            filter.and(new QFilter("readstate", "=", "0"));
            BADGE_COUNTS.put(userId, QueryServiceHelper.query("wf_msg_message", "id", filter.toArray()).size());
        }
    }

    /** The badge count last refreshed for the user, or null. */
    public static Integer getBadgeCount(Long userId) {
        return BADGE_COUNTS.get(userId);
    }
}
