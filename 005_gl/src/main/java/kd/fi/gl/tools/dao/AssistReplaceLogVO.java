/*
 * Holds one row of the replacement log: the report entity and field, the business record's primary
 * key, and the assist base data id that was removed and the id that took its place.
 * ReplaceLogDAO.insert reads each getter to build one batch row per instance, and adds its own
 * generated id and timestamp.
 */
package kd.fi.gl.tools.dao;

public class AssistReplaceLogVO {
    /**
     * 报表实体
     */
    private String entity;

    /**
     * 字段名
     */
    private String fieldName;

    /**
     * 业务主键
     */
    private long pkId;

    /**
     * 被替换辅助基础资料id
     */
    private long removeAssistId;

    /**
     * 替换后的辅助基础资料id
     */
    private long replaceAssistId;

    /**
     * The arguments follow the column order of T_GL_ASSIST_REPLACELOG after FID, and that table
     * holds entity and fieldName in columns of 80 and 20 characters.
     */
    public AssistReplaceLogVO(String entity, String fieldName, long pkId, long removeAssistId, long replaceAssistId) {
        this.entity = entity;
        this.fieldName = fieldName;
        this.pkId = pkId;
        this.removeAssistId = removeAssistId;
        this.replaceAssistId = replaceAssistId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public long getRemoveAssistId() {
        return removeAssistId;
    }

    public void setRemoveAssistId(long removeAssistId) {
        this.removeAssistId = removeAssistId;
    }

    public long getReplaceAssistId() {
        return replaceAssistId;
    }

    public void setReplaceAssistId(long replaceAssistId) {
        this.replaceAssistId = replaceAssistId;
    }
}
