package kd.fi.gl.closing;

import kd.bos.dataentity.resource.ResManager;

/**
 * Warnings and errors of closing (结账/反结账) that the user may be asked about; the code is also the
 * option variable a confirmed warning is skipped by.
 */
public enum ClosingErrorCode {

    /**
     * Each constant overrides getMessage, so its text is loaded in the current language when it is
     * asked for.
     */
    UNINITIALIZE_CURRENT_ACCOUNT_WARN("gl.closing.uninitialize_current_account_warn") {
        @Override
        public String getMessage() {
            return ResManager.loadKDString("存在未结束初始化的往来科目，是否继续？", "ClosingErrorCode_0", "fi-gl-common");
        }
    };

    /**
     * Confirmed warnings are skipped by this option variable name, so it must stay stable.
     */
    private final String code;

    ClosingErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public abstract String getMessage();
}
