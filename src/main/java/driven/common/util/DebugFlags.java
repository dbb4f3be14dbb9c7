/*
 * Mutable debug switches, with one shared default instance whose flags start false.
 */
package driven.common.util;

public class DebugFlags {
    public static final DebugFlags DEFAULT = new DebugFlags();

    public boolean showExceptionResolution;
    public boolean useOldStacktrace;
}
