package driven.management.json.diagnostics;

import java.util.List;

public class Diagnostics {
    /**
     * The lines of the innermost diagnostics part; null when there is none.
     */
    public List<String> diagnostics;
}
