/*
 * Converts the comma-separated posting account numbers in one import column into a comma-separated
 * string of account IDs. It finds the account book from the row's org and book numbers, builds a
 * TransPLService over a TransPLScheme for that book, and keeps only the IDs that the service's
 * getAvailableAccountIDSet returns for those numbers.
 */
package kd.fi.gl.formplugin.importexport.builder.repository;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.info.scheme.TransPLScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocess.service.impl.TransPLService;
import kd.fi.gl.formplugin.importexport.builder.IImportBuilder;

/**
 * description: 录入多个过账科目编号，返回对应的ID集。
 */
public class AcctBuilder implements IImportBuilder {
    @Override
    public Object build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String buildOn) {
        Map<String, Object> data = e.getSourceData();
        String orgID = (String) ((Map) data.get("org")).get("number");
        String bookTypeID = (String) ((Map) data.get("book")).get("number");
        String acctNumbers = (String) ((Map) e.getSourceData().get(buildOn)).get("number");

        // The split does not trim, so "1001, 1002" leaves a leading space on the second number.
        String[] accountNumber = acctNumbers.split(",");
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgID, bookTypeID);
        if (accountBookInfo == null) {
            throw new KDBizException(ResManager.loadKDString("当前核算组织无对应账簿。", "TransPLProgramsEdit_3", "fi-gl-formplugin", new Object[0]));
        }
        AbstractEndingProcessingService service = new TransPLService(new TransPLScheme(accountBookInfo));
        // IDs print as unsigned decimals, e.g. 10 and 20 give "10,20". An empty set gives "".
        return service.getAvailableAccountIDSet(new QFilter("number", "in", accountNumber)).stream()
                .map(Long::toUnsignedString).collect(Collectors.joining(","));
    }
}
