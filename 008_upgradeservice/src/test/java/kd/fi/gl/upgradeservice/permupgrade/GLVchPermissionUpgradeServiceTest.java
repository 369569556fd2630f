/*
 * Checks that GLVchPermissionUpgradeService derives new rights from existing grants. A voucher
 * VIEW grant brings SYNC_TO_BOOK on gl_voucher but not on gl_voucher_ref. Only an ASSIGN grant on
 * gl_vouchertype brings UNASSIGN. All grants are revoked before each test.
 */
package kd.fi.gl.upgradeservice.permupgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class GLVchPermissionUpgradeServiceTest {

    private static final String GL = "83bfebc8000017ac";
    private static final String VIEW = "47150e89000000ac";
    private static final String ASSIGN = "80513208000000ac";
    private static final String UNASSIGN = "80513209000000ac";
    private static final String SYNC_TO_BOOK = "4XBDI89IW596";

    private static boolean has(long user, String entity, String item) {
        // Every check asks about org 100 under the GL app id, whatever org the grant named.
        return PermissionServiceHelper.hasRight(user, 100L, GL, entity, item);
    }

    @BeforeEach
    void clear() {
        PermissionServiceHelper.revokeAll();
    }

    @Test
    void voucherViewersGainSyncToBookAndOnlyAssignersGainUnassign() {
        PermissionServiceHelper.grant(5L, 100L, "gl_voucher", VIEW);
        // These grants carry a null org, yet the check for user 6 expects UNASSIGN under org 100.
        PermissionServiceHelper.grant(6L, null, "gl_vouchertype", ASSIGN);
        PermissionServiceHelper.grant(7L, null, "gl_vouchertype", VIEW);

        IUpgradeService service = new GLVchPermissionUpgradeService();
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertTrue(result.isSuccess());
        assertTrue(has(5L, "gl_voucher", SYNC_TO_BOOK));
        assertFalse(has(5L, "gl_voucher_ref", SYNC_TO_BOOK));
        assertTrue(has(6L, "gl_vouchertype", UNASSIGN));
        // User 7 holds only VIEW on gl_vouchertype, which must not bring UNASSIGN.
        assertFalse(has(7L, "gl_vouchertype", UNASSIGN));
    }
}
