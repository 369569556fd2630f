package kd.fi.gl.api.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.api.formula.param.AcctcfBCMFormulaParam;

class AcctcfFormulaHelperTest {

    public static class RecordingService {
        public final List<String> calls = new ArrayList<>();

        public String dipatchCal(String formulaName, String param) {
            calls.add("single:" + formulaName + ":" + param);
            return "one";
        }

        public String dispatchBatchCal(String formulaName, String param) {
            calls.add("batch:" + formulaName + ":" + param);
            return "many";
        }
    }

    private final RecordingService service = new RecordingService();

    @AfterEach
    void tearDown() {
        DispatchServiceHelper.register("fi", "gl", "ReClassBalanceService", new kd.fi.gl.service.ReClassBalanceServiceImpl());
    }

    @Test
    void singleAndFloatEndpointsSendAcctcfParamToTheirOwnServiceMethod() throws Exception {
        DispatchServiceHelper.register("fi", "gl", "ReClassBalanceService", service);
        AcctcfBCMFormulaParam param = new AcctcfBCMFormulaParam();
        param.setOrgNumber("org01");
        param.setYear(2024);
        param.setPeriod("3");

        AcctcfFormulaHelper helper = new AcctcfFormulaHelper();
        CustomApiResult<String> single = helper.acctcfFormulaGetBalance(param);
        CustomApiResult<String> batch = helper.acctcfFloatFormulaGetBalance(param);

        assertTrue(single.isStatus());
        assertEquals("one", single.getData());
        assertEquals("many", batch.getData());
        assertEquals(2, service.calls.size());
        String json = param.transToJsonString();
        assertEquals("single:ACCTCF:" + json, service.calls.get(0));
        assertEquals("batch:ACCTCF:" + json, service.calls.get(1));
        assertTrue(json.contains("\"org01\""), json);
    }
}
