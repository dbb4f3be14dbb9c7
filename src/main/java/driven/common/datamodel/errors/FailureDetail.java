/*
 * Records one failure as a raw contents map, the process level it belongs to and named child
 * failures, so failures nest as a tree.
 */
package driven.common.datamodel.errors;

import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FailureDetail {
    public Map failureContents = null;
    public ProcessType failureLevel = ProcessType.undefined;
    public Map<String, FailureDetail> failedChildren = new HashMap<String, FailureDetail>();


    public boolean hasFailureContents() {
        String[] informativeFields = {StatsFields.FAILED_CAUSE, StatsFields.FAILED_METHOD_LOCATION, 
                StatsFields.TRACE, StatsFields.DIAGNOSTICS};
        // True as soon as one listed field holds a non-null value that is either not a List or a
        // non-empty List; an empty list counts as absent, and a null map gives false.
        for (String curField : informativeFields) {
            if (failureContents != null && failureContents.containsKey(curField) && failureContents.get(curField)
                    != null)
                if (!(failureContents.get(curField) instanceof List)) {
                    return true;
                } else if (((List) failureContents.get(curField)).size() > 0) return true;
        }
        return false;
    }

}
