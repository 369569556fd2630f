/*
 * Holds one account's fields. SubsidiaryReportDatasetBuilder.toAccount fills it from a query row's
 * account, masterid, name, dc and number columns, and stores it in maps keyed by id or by master
 * id.
 */
package kd.fi.gl.report.subsidiary;

/**
 * The account of a subsidiary ledger row: id, master id, number, name and balance direction.
 */
public class SubsidiaryAccount {

    private Long id;

    /**
     * Several account ids can share one master id; the master-id map keeps only the first one put.
     */
    private Long masterid;

    private String number;

    private String name;

    private Integer dc;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMasterid() {
        return masterid;
    }

    public void setMasterid(Long masterid) {
        this.masterid = masterid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDc() {
        return dc;
    }

    public void setDc(Integer dc) {
        this.dc = dc;
    }
}
