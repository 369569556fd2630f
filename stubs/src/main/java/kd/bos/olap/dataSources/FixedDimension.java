// Stand-in for the platform type kd.bos.olap.dataSources.FixedDimension: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

public class FixedDimension {
    private final String name;
    private final String member;

    public FixedDimension(String name, String member) {
        this.name = name;
        this.member = member;
    }

    public String getName() {
        return name;
    }

    public String getMember() {
        return member;
    }
}
