// Stand-in for the platform type kd.fi.bd.business.vo.AssistEntryVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;

public class AssistEntryVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long assistTypeId;
    private String flexField;
    private boolean mustInput;

    public AssistEntryVO() {
    }

    public AssistEntryVO(long assistTypeId, String flexField, boolean mustInput) {
        this.assistTypeId = assistTypeId;
        this.flexField = flexField;
        this.mustInput = mustInput;
    }

    public long getAssistTypeId() {
        return assistTypeId;
    }

    public void setAssistTypeId(long assistTypeId) {
        this.assistTypeId = assistTypeId;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
