// Stand-in for the platform type kd.bos.ext.fi.fcm.mservice.CheckItemDetail: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm.mservice;

import java.util.*;
import java.math.BigDecimal;

public class CheckItemDetail implements java.io.Serializable {
    private Long id;
    private String number;
    private String name;
    private String customizeIcon;
    private boolean effective = true;
    private String onlineViewId;
    private String pluginClass;
    private String bizAppId;
    private String subBizAppId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getCustomizeIcon() {
        return customizeIcon;
    }

    public void setCustomizeIcon(String customizeIcon) {
        this.customizeIcon = customizeIcon;
    }

    public boolean isEffective() {
        return effective;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSubBizAppId() {
        return subBizAppId;
    }

    public void setSubBizAppId(String subBizAppId) {
        this.subBizAppId = subBizAppId;
    }

    public boolean getIsEffective() {
        return effective;
    }

    public void setIsEffective(boolean isEffective) {
        this.effective = isEffective;
    }
}
