// Stand-in for the platform type kd.fi.bd.vo.AssistEntryVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.vo;

import java.io.Serializable;

/** One assist (dimension) row of a cash flow item: the assist type id and its flags. */
public class AssistEntryVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private boolean mustInput;
    private boolean leaf;

    public AssistEntryVO() {
    }

    public AssistEntryVO(long id, String number, boolean mustInput, boolean leaf) {
        this.id = id;
        this.number = number;
        this.mustInput = mustInput;
        this.leaf = leaf;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    public String toString() {
        return id + "(" + number + ")";
    }
}
