// Stand-in for the platform type kd.bos.print.validation.FieldScanner: not the real platform, only what the general ledger calls.
package kd.bos.print.validation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.form.PrintMetadata;

/** Lists the custom fields a print template uses, by data source; the stand-in template names none. */
public class FieldScanner {
    private final PrintMetadata printMeta;
    private final Map<String, Set<String>> customFields = new LinkedHashMap<>();

    public FieldScanner(PrintMetadata printMeta) {
        this.printMeta = printMeta;
    }

    public PrintMetadata getPrintMeta() {
        return printMeta;
    }

    public Map<String, Set<String>> scanCustomFields() {
        return customFields;
    }
}
