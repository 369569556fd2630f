// Stand-in for the platform type kd.bos.schedule.api.JobInfo: not the real platform, only what the general ledger calls.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private LocaleString lName;
    private JobType jobType = JobType.REALTIME;
    private String appId;
    private Lang runByLang;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name != null ? name : (lName == null ? null : lName.toString());
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getlName() {
        return lName;
    }

    public void setlName(LocaleString lName) {
        this.lName = lName;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, ?> params) {
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }
}
