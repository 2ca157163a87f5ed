// Stand-in for the host platform's kd.bos.entity.botp.CRCondition: a condition stored as JSON
// ({"filterCondition": {"filterRow": [{"fieldName": ..., "compareType": ..., "value": ...}]}}).
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
