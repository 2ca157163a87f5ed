// Stand-in for the host platform's kd.bos.entity.filter.FilterBuilder: turns a filter condition on
// an entity into a QFilter; each field must be a field of the entity (head, entry or sub entry).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean ignoreEmpty) {
        qFilter = QFilter.of("1=1");
        for (SimpleFilterRow row : condition == null ? new java.util.ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (entityType.findProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException("实体" + entityType.getName() + "中不存在字段" + field);
            }
            qFilter.and(new QFilter(field, row.getCompareType(), row.getValue()));
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
