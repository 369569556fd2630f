/*
 * Static checks run while initial-balance records are saved, one per local currency enabled for
 * the record's org and book type. Each helper loads the enabled local-currency configurations,
 * uses getInitBalanceFields to turn MCT amount categories into field keys, reads those BigDecimal
 * fields from the record, and either returns a boolean or reports errors through the
 * InitBalanceSaveValidator passed in. Null amounts are skipped or treated as zero, depending on
 * the check.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLApp;

/**
 * 初始化余额 保存工具类
 *
 */
public class InitBalSaveUtil {

    public static List<String> getMulLocalAmtSelector(Collection<LocalCurrencyConfigVO> configs,
                                                           MCT... mct) {
        // Field keys are appended in configuration order and duplicates are kept; the list is
        // meant to be used as select fields for the given MCT categories.
        List<String> selectFields = new LinkedList<>();

        configs.stream()
                .map(config -> config.getInitBalanceFields(mct))
                .forEach(fields ->
                    fields.stream().map(MetaField::getMetaId).forEach(selectFields::add));

        return selectFields;
    }

    /**
     * 期初余额
     * 多币别, 期初借方和期初贷方金额不能同时录入
     */
    public static void checkMLBeginEnd(ExtendedDataEntity dynExt,
                                       AccountBookInfo book,
                                       InitBalanceSaveValidator validator){

        DynamicObject dyn = dynExt.getDataEntity();
        LocalCurrencyConfigService.queryEnableCurrencies(book.getOrgId(), book.getBookTypeId())
            .forEach(config -> {
                // Amounts that are null count as zero. The message is raised only when every
                // begin debit and begin credit amount for this currency is non-zero.
                boolean allExistValue = config.getInitBalanceFields(MCT.BEGIN_CREDIT, MCT.BEGIN_DEBIT).stream()
                        .map(MetaField::getMetaId)
                        .map(dyn::getBigDecimal)
                        .map(amt -> amt == null ? BigDecimal.ZERO : amt)
                        .allMatch(amt -> BigDecimal.ZERO.compareTo(amt) != 0);

                // One message is added per currency. For example, begin debit 100 with begin
                // credit 50 is an error, while debit 100 with credit 0 passes. A configuration
                // that yields no begin fields also triggers the message, because allMatch on an
                // empty stream is true.
                if (allExistValue) {
                    String localCurName = config.getName().getLocaleValue();
                    validator.addErrorMessage(dynExt,
                            String.format(ResManager.loadKDString("“期初余额”禁止同时录入借方%1$s余额和贷方%2$s余额。",
                                    "InitBalSaveUtil_1", "fi-gl-opplugin", new Object[]{}),
                                    localCurName, localCurName));
                }
            });
    }

    /**
     * True if any enabled currency has a non-zero year-profit debit or credit amount.
     */
    public static boolean checkMLYearProfitAmtNotZero(DynamicObject dyn,
                                                      AccountBookInfo book) {
        return checkMulLocalCurAmtNotZero(dyn, book, MCT.YEAR_PROFIT_DEBIT, MCT.YEAR_PROFIT_CREDIT);
    }

    /**
     * True if any enabled currency has a non-zero year-to-date debit or credit amount.
     */
    public static boolean checkMLYearAmtNotZero(DynamicObject dyn,
                                                         AccountBookInfo book) {
        return checkMulLocalCurAmtNotZero(dyn, book, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT);

    }

    public static boolean checkMulLocalCurAmtNotZero(DynamicObject dyn,
                                                     AccountBookInfo book,
                                                     MCT... fields) {
        Collection<LocalCurrencyConfigVO> enabledLocalCurConfig =
                LocalCurrencyConfigService.queryEnableCurrencies(book.getOrgId(), book.getBookTypeId());

        // Returns false when no currency is enabled or every listed amount is null or zero; a
        // single non-zero amount in any currency makes it true.
        return enabledLocalCurConfig.stream()
                .anyMatch(config -> config.getInitBalanceFields(fields).stream()
                        .map(MetaField::getMetaId)
                        .map(dyn::getBigDecimal)
                        .filter(Objects::nonNull)
                        .anyMatch(amt -> BigDecimal.ZERO.compareTo(amt) != 0));
    }

    public static void checkMulLocalCurAmtNotZero(ExtendedDataEntity initBalDynExt,
                                                  long orgId, long bookTypeId,
                                                  InitBalanceSaveValidator validator) {
        DynamicObject dyn = initBalDynExt.getDataEntity();
        // 当前组织、账簿类型未启用的本位币配置
        List<LocalCurrencyConfigVO> noNeedConfig = new ArrayList<>(LocalCurrencyConfigService.queryEnableCurrencies());
        // removeAll compares with equals, so what remains are the currencies not enabled for this
        // org and book type; any non-zero amount in their fields is reported.
        noNeedConfig.removeAll(LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId));

        noNeedConfig.forEach(config -> {
            boolean notZero = config.getAllInitBalanceFields()
                    .stream().map(MetaField::getMetaId)
                    .map(dyn::getBigDecimal)
                    .filter(Objects::nonNull)
                    .anyMatch(amt -> BigDecimal.ZERO.compareTo(amt) != 0);
            if (notZero) {
                String localCurName = config.getName().getLocaleValue();
                validator.addErrorMessage(initBalDynExt,
                        String.format(ResManager.loadKDString("“会计科目”指定币种和本位币“%1$s”一致时，原币金额必须与%2$s金额保持一致。",
                                "InitBalSaveUtil_3",
                                GLApp.instance.formpluginModule(), new Object[]{}),
                                localCurName, localCurName));
            }

        });
    }

    /**
     * 和本位币一致 则原币金额和本位币金额必须一致
     */
    public static void checkLocalCurAmtIsSame(ExtendedDataEntity initBalDynExt,
                                              AccountBookInfo book,
                                              InitBalanceSaveValidator validator) {
        DynamicObject initBalDyn = initBalDynExt.getDataEntity();
        Collection<LocalCurrencyConfigVO> enabledLocalCurConfig =
                LocalCurrencyConfigService.queryEnableCurrencies(book.getOrgId(), book.getBookTypeId());
        // Only configurations whose currency ID matches the record's currency are compared; the
        // others are ignored.
        for (LocalCurrencyConfigVO localCurConfig : enabledLocalCurConfig) {
            long localCurId = localCurConfig.getCurrencyId(book.getOrgId(), book.getBookTypeId());
            if (initBalDyn.getLong(GLField.id_("currency")) == localCurId) {
                boolean allMatch = localCurConfig.getAllInitBalanceFields().stream()
                        .allMatch(localCurAmtField -> {
                            String fieldKey = localCurAmtField.getMetaId();
                            if (fieldKey.length() > 3) {
                                // The original-currency key is built by dropping the first three
                                // characters and replacing "local" with "for". For example,
                                // "xyzlocalbal" becomes "forbal". Keys of three characters or
                                // fewer, or with no matching property, count as matching.
                                String forAmtFieldKey = fieldKey.substring(3).replace("local", "for");
                                if (initBalDyn.containsProperty(forAmtFieldKey)) {
                                    return initBalDyn.getBigDecimal(forAmtFieldKey)
                                            .compareTo(initBalDyn.getBigDecimal(fieldKey)) == 0;
                                }
                            }

                            return true;
                        });
                if (!allMatch) {
                    String localCurName = localCurConfig.getName().getLocaleValue();
                    validator.addErrorMessage(initBalDynExt,
                            String.format(ResManager.loadKDString("“会计科目”指定币种和本位币“%1$s”一致时，原币金额必需与%2$s金额保持一致。",
                                    "InitBalSaveUtil_2",
                                    "fi-gl-opplugin", new Object[]{}),
                                    localCurName, localCurName));
                }
            }
        }
    }

    /**
     * 如果本年损益发生额有数据,则本年累计不能都为0
     */
    public static void checkMLYearAmtNotZeroWithProfit(ExtendedDataEntity dataEntity,
                                                       AccountBookInfo book,
                                                       InitBalanceSaveValidator validator) {
        DynamicObject dyn = dataEntity.getDataEntity();
        Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies(book.getOrgId(), book.getBookTypeId());
        // For each enabled currency, year-to-date amounts are checked only when a year-profit
        // amount is non-zero.
        for (LocalCurrencyConfigVO config : configs) {
            boolean existValue = config.getInitBalanceFields(MCT.YEAR_PROFIT_CREDIT, MCT.YEAR_PROFIT_DEBIT)
                    .stream()
                    .map(MetaField::getMetaId)
                    .map(dyn::getBigDecimal)
                    .filter(Objects::nonNull)
                    .anyMatch(amt -> BigDecimal.ZERO.compareTo(amt) != 0);
            // 本年损益发生额 无值
            if (!existValue) {
                continue;
            }
            // 本年损益发生额 有值
            // 本年累计发生额 都为 0
            boolean allZero = config.getInitBalanceFields(MCT.YEAR_CREDIT, MCT.YEAR_DEBIT).stream()
                    .map(MetaField::getMetaId)
                    .map(dyn::getBigDecimal)
                    .filter(Objects::nonNull)
                    .allMatch(amt -> BigDecimal.ZERO.compareTo(amt) == 0);
            if (allZero) {
                validator.addErrorMessage(dataEntity, ResManager.loadKDString("该科目为损益类科目，损益类科目有实际发生额则本年累计必录。",
                        "InitBalanceSaveValidator_19", "fi-gl-opplugin",new Object[0]));
                // break stops at the first failing currency, so each record gets this message at
                // most once.
                break;
            }
        }
    }

}
