// Stand-in for the platform type kd.bos.form.field.AmountEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

public class AmountEdit extends TextEdit { // a number box: a text edit
    private int summary;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
