// Stand-in for the platform type kd.bos.entity.operate.Operations: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate;

public class Operations {
    private String save;
    private String submit;
    private String audit;
    private String unaudit;
    private String delete;

    public String getSave() { return save; }
    public void setSave(String save) { this.save = save; }
    public String getSubmit() { return submit; }
    public void setSubmit(String submit) { this.submit = submit; }
    public String getAudit() { return audit; }
    public void setAudit(String audit) { this.audit = audit; }
    public String getUnaudit() { return unaudit; }
    public void setUnaudit(String unaudit) { this.unaudit = unaudit; }
    public String getDelete() { return delete; }
    public void setDelete(String delete) { this.delete = delete; }
}
