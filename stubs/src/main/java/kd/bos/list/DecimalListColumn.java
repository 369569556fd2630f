// Stand-in for the platform type kd.bos.list.DecimalListColumn: not the real platform, only what the general ledger calls.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private int summary;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
