/*
 * Holds a removed id and its replacement id, with no setters. ReplaceRecordDAO.insert writes each
 * pair as one row.
 */
package kd.fi.gl.tools.dao;

/**
 * 替换信息
 */
public class AssistReplaceVO {
    /**
     * 被替换id
     */
    private long removeId;
    /**
     * 替换id
     */
    private long replaceId;

    public AssistReplaceVO(long removeId, long replaceId) {
        this.removeId = removeId;
        this.replaceId = replaceId;
    }

    public long getRemoveId() {
        return removeId;
    }

    public long getReplaceId() {
        return replaceId;
    }
}
