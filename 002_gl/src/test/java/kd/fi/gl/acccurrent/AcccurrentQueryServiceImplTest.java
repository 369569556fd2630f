package kd.fi.gl.acccurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class AcccurrentQueryServiceImplTest {

    @Test
    void agingQueryRefusesEmptyAndNonAcctageParams() {
        AcccurrentQueryExecutor executor = AcccurrentQueryExecutor.getInstance();
        assertEquals("取数参数为空", assertThrows(KDBizException.class, () -> executor.getBalance("")).getMessage());
        assertEquals("非ACCTAGE取数参数，传输参数为ACCT。", assertThrows(KDBizException.class,
                () -> executor.getBalance("{\"formulaName\": \"ACCT\", \"param\": {}}")).getMessage());
    }
}
