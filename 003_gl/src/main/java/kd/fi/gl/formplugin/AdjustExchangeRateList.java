/*
 * Adds export handling to the final-process list for foreign balance rate adjustment. After the
 * base export query and assist-setup parsing, each exported row that has multi-currency adjustment
 * text gets the currency numbers in that text replaced by their localized names. The currencies
 * used are those enabled for the row's organization and book type.
 */
package kd.fi.gl.formplugin;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * 外币余额调汇列表页面插件
 */
public class AdjustExchangeRateList extends AbstractFinalProcessList {

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        FPFormUtil.parseAssistSetupBeforeExport(e);
        //将多币种调汇字段转为币别名称
        for (DynamicObject value : e.getQueryValues()) {
            // Rows whose type lacks mulcuradjust are skipped, and blank text is left alone. Each
            // enabled currency's number is replaced everywhere it occurs as a substring, one
            // currency at a time, and the result is written back to the row.
            Optional<IDataEntityProperty> first = value.getDataEntityType().getProperties().stream().filter(iDataEntityProperty -> iDataEntityProperty.getName().equals("mulcuradjust")).findFirst();
            if (first.isPresent()) {
                long orgId = value.getLong("org_id");
                long bookTypeId = value.getLong("bookstype_id");
                //多币种调汇
                String mulCurAdjust = value.getString("mulcuradjust");
                if (StringUtils.isNotBlank(mulCurAdjust)) {
                    Map<String, String> collect = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId).stream().collect(Collectors.toMap(LocalCurrencyConfigVO::getNumber, configVO -> configVO.getName().getLocaleValue()));
                    for (Map.Entry<String, String> entry : collect.entrySet()) {
                        mulCurAdjust = mulCurAdjust.replace(entry.getKey(),entry.getValue());
                    }
                    value.set("mulcuradjust",mulCurAdjust);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
