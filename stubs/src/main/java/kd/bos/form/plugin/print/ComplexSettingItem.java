// Stand-in for the platform type kd.bos.form.plugin.print.ComplexSettingItem: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin.print;

public class ComplexSettingItem {
    private boolean enable;
    private String filtertype;
    private String filtername;
    private String filtercondition;
    private String filtertemplateid;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getFiltertype() {
        return filtertype;
    }

    public void setFiltertype(String filtertype) {
        this.filtertype = filtertype;
    }

    public String getFiltername() {
        return filtername;
    }

    public void setFiltername(String filtername) {
        this.filtername = filtername;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public void setFiltercondition(String filtercondition) {
        this.filtercondition = filtercondition;
    }

    public String getFiltertemplateid() {
        return filtertemplateid;
    }

    public void setFiltertemplateid(String filtertemplateid) {
        this.filtertemplateid = filtertemplateid;
    }
}
