/*
 * Fills empty local currency fields on vouchers: for each multi-local config enabled for a
 * voucher's org and book type, a blank currency field gets that config's currency, loaded as the
 * field's basedata type. One CurrencyReader is built per validate call and shared by all vouchers,
 * caching currencies by field key and id. No validation errors are added; only field values are
 * set.
 */
package kd.fi.gl.voucher.mc.validator;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.wrap.DynamicVoucherWrap;

public class MulLocalCurrencyInitValidator extends AbstractValidator {

    public MulLocalCurrencyInitValidator() {
        setSeq(0);
        setValidatePriority(ValidatePriority.First);
    }

    @Override
    public void validate() {
        // Fill in empty local currency fields from the enabled configs
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        CurrencyReader currencyReader = new CurrencyReader(this.getValidateContext().getBillEntityType());
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicVoucherWrap voucher = new DynamicVoucherWrap(extendedDataEntity.getDataEntity());
            long orgId = voucher.getOrgId();
            long bookTypeId = voucher.getBookTypeId();
            MulLocalConfig[] configs = MulLocalConfig.enabledConfigs(orgId, bookTypeId);
            for (MulLocalConfig config : configs) {
                String currencyKey = config.getCurrencyField();
                DynamicObject currency = voucher.getDynamicObject(currencyKey);
                // Only empty fields are filled; a currency already on the voucher is kept even
                // when it differs from the config.
                if (currency == null) {
                    voucher.set(currencyKey, currencyReader.loadCurrency(currencyKey, config.getCurrencyId(orgId, bookTypeId)));
                }
            }
        }
    }

    private static class CurrencyReader {

        private final Map<String, BasedataProp> currencyProps;
        private final Table<String, Long, DynamicObject> currencyCache = HashBasedTable.create();

        private CurrencyReader(MainEntityType billEntityType) {
            Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
            // Maps each enabled currency field key to its basedata property; Collectors.toMap
            // throws on a repeated key or on a field the bill type lacks, and the cast fails for a
            // non-basedata field.
            this.currencyProps = Arrays.stream(MulLocalConfig.getEnabledCurrencyFieldKeys()).collect(Collectors.toMap(x -> x, x -> (BasedataProp)allFields.get(x)));
        }

        private DynamicObject loadCurrency(String currencyKey, Long currencyId) {
            DynamicObject currency = currencyCache.get(currencyKey, currencyId);
            if (currency == null) {
                // The cache is keyed by field and id: ten vouchers needing currency id 1 in the
                // same field cause one load and nine table hits.
                currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, currencyProps.get(currencyKey).getDynamicComplexPropertyType());
                // A null result is not cached, so an unknown id is loaded again on every request
                // and the field is set to null.
                if (currency != null) {
                    currencyCache.put(currencyKey, currencyId, currency);
                }
            }
            return currency;
        }
    }
}
