/*
 * Maps process types to their index names and parses time parameters given as epoch milliseconds
 * or ISO dates.
 */
package driven.common.es.query;

import driven.management.meta.ProcessType;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

public class QueryUtils {

    public static String indexAlias(ProcessType type) {
        return type.name();
    }

    /**
     * @param value epoch milliseconds, or an ISO date
     */
    public static Instant getSinceOrTillDate(String value) {
        return StringUtils.isNumeric(value) ? new Instant(Long.parseLong(value)) : Instant.parse(value);
    }
}
