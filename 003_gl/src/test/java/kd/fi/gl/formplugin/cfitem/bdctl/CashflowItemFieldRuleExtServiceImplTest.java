/*
 * Checks the cash-flow item field rule on its own. When the update map has no "startdate" key, it
 * is put as true into both maps. An explicit false is left as it is. Entities other than
 * gl_cashflowitem are not touched.
 */
package kd.fi.gl.formplugin.cfitem.bdctl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.ext.IBaseDataFieldRuleExtService;

class CashflowItemFieldRuleExtServiceImplTest {
    private final IBaseDataFieldRuleExtService service = new CashflowItemFieldRuleExtServiceImpl();

    @Test
    void startDateStaysEditableWhenOtherCashFlowItemFieldsAreLocked() {
        Map<String, Boolean> share = new HashMap<>();
        // Only "name" is locked here, so "startdate" is absent and gets added to both maps.
        Map<String, Boolean> update = new HashMap<>(Map.of("name", false));
        service.handleFieldRule("gl_cashflowitem", 1L, share, update);
        assertEquals(Map.of("name", false, "startdate", true), update);
        assertEquals(Map.of("startdate", true), share);

        Map<String, Boolean> lockedStart = new HashMap<>(Map.of("startdate", false));
        service.handleFieldRule("gl_cashflowitem", 1L, new HashMap<>(), lockedStart);
        assertEquals(Map.of("startdate", false), lockedStart);

        Map<String, Boolean> otherEntity = new HashMap<>(Map.of("name", false));
        service.handleFieldRule("gl_accountview", 1L, new HashMap<>(), otherEntity);
        assertEquals(Map.of("name", false), otherEntity);
    }
}
