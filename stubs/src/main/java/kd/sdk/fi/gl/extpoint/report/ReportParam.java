// Stand-in for the platform type kd.sdk.fi.gl.extpoint.report.ReportParam: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.report;

import java.io.Serializable;

import kd.bos.entity.report.ReportQueryParam;

public class ReportParam implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ReportType {
        SUB_LEDGER("gl_rpt_subledger"),
        SUBSI_DIARY_LEDGER("gl_rpt_subsidiaryledger"),
        AUX_SUB_LEDGER("t_rpt_aux_subledger"),
        GENERAL_LEDGER("gl_rpt_generalledger"),
        MULTI_COLUMN_ACCOUNT("gl_rpt_multcolumnaccount"),
        UNSUPPORTED("");

        private final String entityId;

        ReportType(String entityId) {
            this.entityId = entityId;
        }

        public String getEntityId() {
            return entityId;
        }

        public static ReportType of(String entityId) {
            for (ReportType type : values()) {
                if (type != UNSUPPORTED && type.entityId.equals(entityId)) {
                    return type;
                }
            }
            return UNSUPPORTED;
        }
    }

    private final ReportType reportType;
    private final ReportQueryParam queryParam;

    public ReportParam(ReportType reportType, ReportQueryParam queryParam) {
        this.reportType = reportType;
        this.queryParam = queryParam;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
