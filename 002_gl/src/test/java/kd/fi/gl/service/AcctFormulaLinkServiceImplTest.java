/*
 * Checks that AcctFormulaLinkServiceImpl.getLinkParam rejects an ACCT formula request with a
 * KDBizException when the store holds no main book type for the requested org. The ORM store is
 * cleared after the test.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

class AcctFormulaLinkServiceImplTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    @Test
    void acctLinkStopsWhenNoMainBookTypeExists() {
        KDBizException ex = assertThrows(KDBizException.class, () -> new AcctFormulaLinkServiceImpl().getLinkParam(
                "{\"formulaName\":\"ACCT\",\"param\":{},\"commParam\":{\"org\":\"o1\",\"fy\":2024,\"period\":3}}"));
        assertEquals("取数参数的组织取不到主账簿类型。", ex.getMessage());
    }
}
