package kd.fi.gl.opplugin.reci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class ReciprocalAntiEndInitOpTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_initacccurrent");

    /**
     * The general ledger's reciprocal init service (002_gl, not on this part's path), answering as it does: account 2
     * ended in an earlier period is refused, the others are reversed.
     */
    public static class InitEndInitService {
        final List<Map<String, Object>> asked = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public String unInitCurrentBalance(String jsonData) {
            Map<String, Object> param = ((List<Map<String, Object>>) SerializationUtils.fromJsonString(jsonData, List.class)).get(0);
            asked.add(param);
            return "2".equals(param.get("account"))
                    ? "[{\"isSuccess\":false,\"errorMessage\":\"2202.Payable科目初始化期间不是账簿当前期间，不能反结束初始化。\\r\\n\"}]"
                    : "[{\"isSuccess\":true,\"successMessage\":\"反初始化成功。\"}]";
        }
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    private static DynamicObject row(long accountId) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", accountId);
        o.set("account", ORM.storeGet("bd_accountview", accountId));
        return o;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        ThreadCache.clear();
        DynamicObject cur = saved("bd_period", "id", 202402L, "number", "202402");
        saved("gl_accountbook", "id", 45003L, "org", 45001L, "bookstype", 45002L, "accounttable", 45004L, "curperiod", cur);
        saved("bd_accountview", "id", 1L, "masterid", 1L, "number", "1122");
        saved("bd_accountview", "id", 2L, "masterid", 2L, "number", "2202");
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void eachAccountIsReversedByTheServiceAndItsRefusalIsTheAccountsError() {
        InitEndInitService service = new InitEndInitService();
        DispatchServiceHelper.register("fi", "gl", "ReciprocalInitEndInitService", service);
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "45001");
        option.setVariableValue("bookstype", "45002");
        option.setVariableValue("finishedCountKey", "page45finishedCount");

        OperationResult result = OperationRunner.run("antiendinit", TYPE, new DynamicObject[] {row(1L), row(2L)}, option,
                new ReciprocalAntiEndInitOp());

        assertEquals(List.of(Map.of("bookId", "45003", "accountTable", "45004", "account", "1"),
                Map.of("bookId", "45003", "accountTable", "45004", "account", "2")), service.asked);
        Map<Object, String> refused = new TreeMap<>();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) { // what the open API lists
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                refused.put(info.getPkValue(), info.getMessage());
            }
        }
        assertEquals(Map.of(2L, "2202.Payable科目初始化期间不是账簿当前期间，不能反结束初始化。"), refused);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals("2", CacheHelper.getDistributeCache(CacheModule.reciEndInit).get("page45finishedCount"));
    }
}
