package driven.management.json.diagnostics;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Reads Tez diagnostics, where each level wraps the next in "diagnostics=[...]" or "info=[...]".
 */
public class DiagnosticsParser {
    private static final String[] MARKERS = {"diagnostics=[", "info=["};

    /**
     * @return the trimmed non-blank lines inside the innermost part
     */
    public static Diagnostics parse(String[] lines) {
        String text = StringUtils.join(lines, "\n");
        int start = -1;
        for (String marker : MARKERS) {
            int at = text.lastIndexOf(marker);
            if (at >= 0 && at + marker.length() > start)
                start = at + marker.length();
        }
        Diagnostics result = new Diagnostics();
        if (start < 0)
            return result;
        // the part ends at its matching bracket, or with the text when that is missing
        int end = start;
        for (int depth = 0; end < text.length() && (text.charAt(end) != ']' || depth > 0); end++) {
            if (text.charAt(end) == '[')
                depth++;
            else if (text.charAt(end) == ']')
                depth--;
        }
        result.diagnostics = new ArrayList<String>();
        for (String line : text.substring(start, end).split("\n")) {
            if (StringUtils.isNotBlank(line))
                result.diagnostics.add(line.trim());
        }
        return result;
    }
}
