/*
 * Tests deleting exchange-rate adjustment schemes with AdjustExchangeRateDeleteOp and one check of
 * AdjustExchangeRateViewGenVchValidator. Schemes are built in memory against org 59001 and books
 * type 59002 and are never stored. Voucher relations link a scheme id to a generated voucher and
 * its period, and the book's current period decides which relations count as current. The delete
 * test maps each message to its scheme's primary key; the validator test calls check directly with
 * an empty AccountBookInfo.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.CacheHelper;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocessing.validate.AdjustExchangeRateViewGenVchValidator;

class AdjustExchangeRateDeleteOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_adjustexchangerate");

    /**
     * A bare record holding only an id, used wherever the code under test needs a reference rather
     * than its fields.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * againstType is stored as autoagainsttype; the tests use "1" and "0".
     */
    private static DynamicObject scheme(long id, String againstType) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("org", ref("bos_org", 59001L));
        o.set("bookstype", ref("bd_accountbookstype", 59002L));
        o.set("autoagainsttype", againstType);
        return o;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // The key joins the org and books type ids every scheme uses, so a book cached in one test
        // isn't served to the next.
        CacheHelper.getDistributeCache(CacheModule.book).remove("59001-59002");
    }

    @Test
    void warnsAboutGeneratedVouchersAndAboutLostReversalsOnlyFromTheCurrentPeriodOn() {
        // The book's current period is 59010, so relations in 59010 fall in the current period and
        // those in 59005 in an earlier one.
        saved("gl_accountbook", "id", 59003L, "org", ref("bos_org", 59001L),
                "bookstype", ref("bd_accountbookstype", 59002L), "curperiod", ref("bd_period", 59010L));
        // Scheme 591 has a voucher in the current period, 592 and 593 only in the earlier one, and
        // 594 none.
        saved("gl_voucherrelation", "id", 1L, "srcentity", 591L, "targentity", 11L, "period", 59010L);
        saved("gl_voucherrelation", "id", 2L, "srcentity", 592L, "targentity", 12L, "period", 59005L);
        saved("gl_voucherrelation", "id", 3L, "srcentity", 593L, "targentity", 13L, "period", 59005L);

        // Expected: 591 (against type "1", current-period voucher) gets the longer message about
        // reversal vouchers; 592 (type "0") and 593 (type "1" but earlier-period voucher only) get
        // just the generated-voucher message; 594 gets none.
        OperationResult result = OperationRunner.run("delete", TYPE, new DynamicObject[] {
                scheme(591L, "1"), scheme(592L, "0"), scheme(593L, "1"), scheme(594L, "1")},
                null, new AdjustExchangeRateDeleteOp());

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.put(info.getPkValue(), info.getMessage());
        }
        assertEquals(Map.of(
                591L, "已在当期或未来期间生成了“凭证”，且“期末调汇方案”中包含下期自动冲销配置为“自动冲销”，“删除”方案将导致对应“冲销凭证”无法生成。",
                592L, "已生成了凭证",
                593L, "已生成了凭证"), messages);
    }

    @Test
    void generatingVouchersByGainAndLossAccountsRefusesADisabledLossAccount() {
        // Generating by gain and loss accounts with an enabled gain/loss account but a disabled
        // loss account; exactly one error is expected.
        DynamicObject s = scheme(595L, "0");
        s.set("bypl", true);
        s.set("placcountid", saved("bd_accountview", "id", 59101L, "enable", "1"));
        s.set("lossaccount", saved("bd_accountview", "id", 59102L, "enable", "0"));

        String[] errors = new AdjustExchangeRateViewGenVchValidator("org", "bookstype").check(s, new AccountBookInfo());

        assertEquals(List.of("汇兑损失科目已禁用。"), List.of(errors));
    }
}
