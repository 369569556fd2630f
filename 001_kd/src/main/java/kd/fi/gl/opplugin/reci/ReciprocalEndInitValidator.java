/*
 * Checks rows before reciprocal end-init. It first loads the accounts for all rows in one query
 * and indexes them by id. If the book has not itself ended initialization, every row passes
 * unchecked. Otherwise each row is rejected at its first failing check: no init period, a period
 * other than the book's current one, or an init balance that does not match the reciprocal
 * balance.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.TransBalToReciUtil;

/**
 * 往来管理-结束初始化校验器
 */
public class ReciprocalEndInitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(ReciprocalEndInitValidator.class);

    @Override
    public void validate() {
        // Reads the same numeric "org" and "bookstype" options as the operation plugin; a missing
        // or non-numeric value throws.
        long orgId = Long.parseLong(getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(getOption().getVariableValue("bookstype"));

        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        /*  先取一次科目，后续使用无需二次查库
         */
        List<Long> accountIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getValue("account");
            accountIds.add(account.getLong("id"));
        }
        // 一次性查库
        long tick = System.currentTimeMillis();
        // One bulk load for all rows; if several rows share an account id, they map to a single
        // entry.
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(32);
        // 构造科目id和do的map
        Arrays.stream(accounts).forEach(account -> {
            DynamicObject object = accountIdDynMap.put(account.getLong("id"), account);
        });
        logger.info("endreciprocalinit query accounts cost:{}ms", System.currentTimeMillis() - tick);
        // The account load above runs even when this check then returns with no row rejected.
        if (!accountBookInfo.isIsendinit()) {
            //账簿未结束初始化
            return;
        }
        for (ExtendedDataEntity rowEntity : dataEntities) {
            DynamicObject pageAccount = (DynamicObject) rowEntity.getValue("account");
            // Number and full name come from the freshly loaded account, not from the row's own
            // account object.
            DynamicObject account = accountIdDynMap.get(pageAccount.getLong("id"));
            DynamicObject pagePeriod = (DynamicObject) rowEntity.getValue("period");
            Long periodId = pagePeriod.getLong("id");
            // 新增科目取科目名称
            String number = account.getString("number");
            String fullName = account.getString("fullname");
            String accountShow = number + fullName;
            // A period id of 0 means the row has no init period set.
            if (periodId == 0L) {
                addErrorMessage(rowEntity, String.format(
                        ResManager.loadKDString("科目“%s”没有设置初始化期间，不能结束初始化。", "ReciprocalInitValidator_1", "fi-gl-opplugin"),
                        accountShow));
                continue;
            }
            // The row's period must equal the book's current period id exactly; any other period
            // is rejected.
            if (periodId.longValue() != accountBookInfo.getCurPeriodId()) {
                addErrorMessage(rowEntity,
                        String.format(ResManager.loadKDString("科目“%s”初始化期间不是账簿当前期间，不能结束初始化。",
                                "ReciprocalInitValidator_2", "fi-gl-opplugin"), accountShow));
                continue;
            }
            //校验初始化余额和往来余额是否一致
            TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
            // A non-empty message means the balances differ, and the message itself is used as the
            // row's error text.
            String compareMsg = transBalToReciUtil.compareBalanceWithReciprocal(account, periodId, accountBookInfo);
            if (!compareMsg.isEmpty()) {
                addErrorMessage(rowEntity, compareMsg);
            }
        }
    }
}
