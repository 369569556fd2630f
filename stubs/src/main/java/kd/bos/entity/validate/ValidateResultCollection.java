// Stand-in for the platform type kd.bos.entity.validate.ValidateResultCollection: not the real platform, only what the general ledger calls.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() { return validateErrors; }

    public void addValidateError(ValidateResult result) {
        if (result != null && !result.getAllErrorInfo().isEmpty()) {
            validateErrors.add(result);
        }
    }

    public int getErrorCount() {
        return validateErrors.stream().mapToInt(r -> r.getAllErrorInfo().size()).sum();
    }

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(ValidateResult::isSuccess);
    }

    public HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> idx = new HashSet<>();
        for (ValidateResult r : validateErrors) {
            r.getAllErrorInfo().forEach(i -> {
                if (i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError) {
                    idx.add(i.getDataEntityIndex());
                }
            });
        }
        return idx;
    }
}
