/*
 * Marks an app as obsolete plugin data when its pluginVersion is below the minimum supported,
 * comparing dotted version numbers part by part.
 */
package driven.management.util;

import driven.management.scope.AppMeta;

public class VersionUtil {
    public static final String MIN_SUPPORTED_PLUGIN_VERSION = "2.0";

    public static void setIsObsoletePluginData(AppMeta app) {
        String version = app.getStringAttribute("pluginVersion");
        // A missing version is never marked obsolete; 1.9 against 2.0 compares 1 with 2 first and
        // is marked obsolete.
        app.objMap.put("isObsoletePluginData", version != null && compare(version, MIN_SUPPORTED_PLUGIN_VERSION) < 0);
    }

    // compares dotted numbers part by part, a missing part counting as 0
    static int compare(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int diff = part(leftParts, i) - part(rightParts, i);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        // Only a part's leading digits count, so "0-beta" gives 0 and "rc1" gives 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
