/*
 * Checks that getLinkParam answers a whitespace-only parameter with a message string, and returns
 * null for an ACCTAGE request with an empty param.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FormulaLinkServiceImplTest {

    @Test
    void blankParamGivesMessageAndUnknownFormulaGivesNull() {
        FormulaLinkService service = new FormulaLinkServiceImpl();
        assertEquals("联查参数为空。", service.getLinkParam("  "));
        assertNull(service.getLinkParam("{\"formulaName\": \"ACCTAGE\", \"param\": {}}"));
    }
}
