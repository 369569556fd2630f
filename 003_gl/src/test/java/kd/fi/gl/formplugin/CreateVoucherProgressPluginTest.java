/*
 * Drives profit-and-loss transfer scheme 581 from its bill view, through the createvoucher
 * operation, into the gl_createvoucherprogress form. The test saves an org, book type, account
 * table, January 2024 period, book, income account 6001 with an ending balance of -1000, profit
 * account 4103 and the scheme. It then registers createvoucher with FinalProcessing as the form
 * operation and TransPLProgramsGenVchOperateService as its plugin. The progress view is rebuilt
 * from what the scheme showed and ticked once. The test checks that the view closes, that exactly
 * one voucher exists, and that the scheme reports success and opens that voucher.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.finalprocessing.operateservice.TransPLProgramsGenVchOperateService;

class CreateVoucherProgressPluginTest {

    @AfterEach
    void clear() {
        // Registering createvoucher with an empty map, and gl_transplprogram as a plain
        // MainEntityType, undoes the registrations the test made.
        EntityMetadataCache.getProvider().registerOperate("gl_transplprogram", "createvoucher", Map.of());
        EntityMetadataCache.register(new MainEntityType("gl_transplprogram"));
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        // The key pairs this test's org id 58001 with its book type id 58002.
        CacheHelper.getDistributeCache(CacheModule.book).remove("58001-58002");
    }

    /**
     * kv alternates property name and value. The saved object is returned so it can be nested as a
     * reference in later rows.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void theProgressFormGeneratesTheSchemesVoucherAndTheSchemeShowsIt() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        // gl_transplprogram is registered as a bill type before the scheme is saved and opened in
        // a BillView.
        EntityMetadataCache.register(new BillEntityType("gl_transplprogram"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject org = saved("bos_org", "id", 58001L, "number", "C1", "name", "C1");
        DynamicObject type = saved("bd_accountbookstype", "id", 58002L, "number", "MAIN", "name", "MAIN");
        DynamicObject table = saved("bd_accounttable", "id", 58003L, "number", "T");
        // January 2024 is both the book's start period and its current period, and it is the only
        // period saved.
        DynamicObject period = saved("bd_period", "id", 202401L, "number", "202401", "periodyear", 2024, "periodnumber", 1,
                "begindate", day.parse("2024-01-01"), "enddate", day.parse("2024-01-31"));
        saved("gl_accountbook", "id", 58004L, "org", org, "bookstype", type, "accounttable", table, "curperiod", period,
                "startperiod", period, "basecurrency", 1L, "isendinit", true, "enable", "1");
        // The income account has credit direction ("dc" "-1") and account type "4". The profit
        // account on the next statement has type "3".
        DynamicObject income = saved("bd_accountview", "id", 5001L, "masterid", 5001L, "number", "6001", "isleaf", true,
                "dc", "-1", "accounttable", table, "accounttype", saved("bd_accounttype", "id", 5101L, "accounttype", "4"),
                "startdate", day.parse("2000-01-01"), "enddate", day.parse("2100-01-01"), "enable", "1", "acctcurrency", "allcurrency");
        DynamicObject profit = saved("bd_accountview", "id", 4103L, "masterid", 4103L, "number", "4103", "isleaf", true,
                "dc", "-1", "accounttable", table, "accounttype", saved("bd_accounttype", "id", 4203L, "accounttype", "3"),
                "startdate", day.parse("2000-01-01"), "enddate", day.parse("2100-01-01"), "enable", "1", "acctcurrency", "allcurrency");
        // The only balance row: 6001 in currency 1 for period 202401, with end period 999999 and
        // an ending local and foreign amount of -1000.
        saved("gl_balance", "id", 1L, "org", 58001L, "booktype", 58002L, "period", 202401L, "endperiod", 999999L,
                "account", income, "currency", 1L, "assgrp", 0L, "measureunit", 0L, "accounttable", 58003L,
                "endlocal", new BigDecimal("-1000"), "endfor", new BigDecimal("-1000"), "endqty", BigDecimal.ZERO);
        // The scheme's "book" field takes the book type object, and 4103 is its year-profit
        // account.
        saved("gl_transplprogram", "id", 581L, "billno", "PL1", "org", org, "book", type, "yearprofitacct", profit,
                "vouchertypeid", saved("bd_vouchertype", "id", 58005L, "number", "JZ"));
        // The operation's parameter is a JSON string that sets ismerge to false.
        EntityMetadataCache.getProvider().registerOperate("gl_transplprogram", "createvoucher",
                Map.of("formOperate", FinalProcessing.class.getName(), "parameter", Map.of("parameter", "{\"ismerge\":false}"),
                        "plugins", List.of(TransPLProgramsGenVchOperateService.class.getName())));
        BillView scheme = new BillView("gl_transplprogram");
        ((BillShowParameter) scheme.getFormShowParameter()).setPkId(581L);
        scheme.open();

        // Invoking the operation records the shown progress form as the first entry of shownForms.
        // Its custom params and close callback are copied into a new view below.
        scheme.invokeOperation("createvoucher");
        FormShowParameter shown = scheme.shownForms.get(0);
        FormView progress = new FormView("gl_createvoucherprogress", null);
        // Round-tripping through JSON text gives the progress form parsed copies of the params,
        // not the same objects.
        progress.getFormShowParameter().getCustomParams().putAll(JSON.parseObject(JSON.toJSONString(shown.getCustomParams())));
        progress.getFormShowParameter().setCloseCallBack(shown.getCloseCallBack());
        // The scheme becomes the parent view. The test later reads both the success message and
        // the opened voucher from it.
        progress.setParentView(scheme);
        progress.addPlugin(new CreateVoucherProgressPlugin());
        progress.open();
        // A single tick reaches 100, so all the work completes in one call.
        assertEquals(100, ((ProgressBar) progress.getControl("progressbarap")).tick());

        assertTrue(progress.isClosed());
        List<DynamicObject> vouchers = ORM.storeLoad("gl_voucher", null);
        assertEquals(1, vouchers.size());
        assertEquals("生成凭证成功。", scheme.lastMessage().text);
        // The second shown form is the voucher bill, opened on the primary key of the one saved
        // voucher.
        assertEquals(vouchers.get(0).getPkValue(), ((BillShowParameter) scheme.shownForms.get(1)).getPkId());
    }
}
