/*
 * Calls GLAccountTableRefServiceImpl through IAccountTableRefService. Both checks succeed with no
 * messages when the reference's last two values are equal. Enable, disable and disableCheck throw
 * GLException naming the missing date or reference.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.fi.gl.exception.GLException;

class GLAccountTableRefServiceImplTest {

    private final IAccountTableRefService service = new GLAccountTableRefServiceImpl();

    @Test
    void checksPassWhenTheAccountTableIsUnchanged() {
        AccountTableRef same = new AccountTableRef(1L, 5L, 5L);
        CheckResult enable = service.enableCheck(1L, new Date(), same);
        CheckResult disable = service.disableCheck(1L, new Date(), same);
        assertTrue(enable.isSuccess());
        assertTrue(enable.getMessages().isEmpty());
        assertTrue(disable.isSuccess());
    }

    @Test
    void missingDateOrReferenceIsRejected() {
        // The last two values differ here, so in each call the only missing input is the null
        // argument it is given.
        AccountTableRef ref = new AccountTableRef(1L, 5L, 6L);
        GLException noDate = assertThrows(GLException.class, () -> service.enable(1L, null, ref));
        assertTrue(noDate.getMessage().contains("参数启用日期不存在"), noDate.getMessage());
        // A null reference is refused even though a date is given.
        GLException noRef = assertThrows(GLException.class, () -> service.disableCheck(1L, new Date(), null));
        assertTrue(noRef.getMessage().contains("参数科目对照关系不存在"), noRef.getMessage());
        GLException noDisableDate = assertThrows(GLException.class, () -> service.disable(1L, null, ref));
        // assertEquals with true passes only when the message contains the text, just as
        // assertTrue does above.
        assertEquals(true, noDisableDate.getMessage().contains("参数反启用日期不存在"), noDisableDate.getMessage());
    }
}
