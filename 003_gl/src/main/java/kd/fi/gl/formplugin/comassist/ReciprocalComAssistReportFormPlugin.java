/*
 * Adjusts the common-assist report for this query. Common-assist fields are never mandatory and
 * keep their own visibility. Comassist columns that are not among the account table's accheck keys
 * are hidden, and "showcomassist" is visible only when the table has Rcp common assists.
 */
package kd.fi.gl.formplugin.comassist;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.report.ReportColumn;
import kd.bos.form.IFormView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.util.StringUtils;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 往来辅助核算查询-报表插件
 *
 */
public class ReciprocalComAssistReportFormPlugin extends ComAssistReportFormPlugin {
    @Override
    protected void modifyCommonAssistFields(ComAssistTable comAssistTable, IFormView view) {
        // isMustInput -> false makes no field required, while isVisible -> isVisible keeps each
        // field's own visibility.
        ComAssistTableService.modifyCommonAssistFields(comAssistTable, view, isMustInput -> false, isVisible -> isVisible);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        Long accountTableId = (Long) this.getModel().getValue("accounttable_id");
        String accheckKeys = CommonAssistUtil.getAccheckKeys("gl_acccurrent", accountTableId);
        // With no accheck keys, all columns stay as the parent created them.
        if (StringUtils.isEmpty(accheckKeys)) {
            return;
        }
        // Keys map to column keys by adding "id", e.g. "comassist1,comassist3" gives
        // {comassist1id, comassist3id}, so a "comassist2id" column is hidden.
        Set<String> accheckFields = Arrays.stream(accheckKeys.split(",")).map(x -> x + "id")
                .collect(Collectors.toSet());
        event.getColumns().stream()
                .filter(c -> c instanceof ReportColumn
                        && ((ReportColumn) c).getFieldKey().startsWith("comassist")
                        && !(accheckFields.contains(((ReportColumn) c).getFieldKey()))
                )
                .forEach(c -> ((ReportColumn) c).setHide(true));
    }

    @Override
    protected void setShowComAssistVisible(ComAssistTable comAssistTable){
        this.getView().setVisible(comAssistTable.getRcpCommonAssists().size() > 0, "showcomassist");
    }
}
