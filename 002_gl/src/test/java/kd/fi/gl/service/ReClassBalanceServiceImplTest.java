package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReClassBalanceServiceImplTest {

    @Test
    void balanceRefusesNonAcctParamAndBatchRefusesBlankParam() {
        ReClassBalanceService service = new ReClassBalanceServiceImpl();
        // the formula name inside the parameter must match the requested "ACCT"; a whitespace
        // batch parameter counts as blank.
        assertEquals("非ACCT取数参数，传输参数为ACCTCF。",
                service.getBalance("ACCT", "{\"formulaName\":\"ACCTCF\",\"param\":{}}"));
        assertEquals("取数参数为空", service.dispatchBatchCal("ACCT", " "));
    }
}
