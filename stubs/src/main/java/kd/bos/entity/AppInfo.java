// Stand-in for the platform type kd.bos.entity.AppInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private String id;
    private String number;
    private String cloudId;
    private LocaleString name;

    public AppInfo() {
    }

    public AppInfo(String id, String number, String cloudId) {
        this.id = id;
        this.number = number;
        this.cloudId = cloudId;
        this.name = new LocaleString(number);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
