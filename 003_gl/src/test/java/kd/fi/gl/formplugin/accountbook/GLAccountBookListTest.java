/*
 * Tests the account book list plugin. Disabling a book whose org and book type still have an
 * unposted voucher in its current period is cancelled and waits for a confirmation, and answering
 * Yes invokes the disable once. The list shows only the books of orgs the user has view permission
 * for. clear() resets the store and the request context and revokes the permissions granted.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class GLAccountBookListTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        RequestContext.remove();
        PermissionServiceHelper.revokeAll();
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Builds a disable status operation for one selected book and calls the plugin's handler
     * directly, returning the args so the caller can read the cancel flag.
     */
    private static BeforeDoOperationEventArgs disable(GLAccountBookList plugin, long bookId) {
        StatusConvert op = new StatusConvert();
        op.setOperateKey("disable");
        op.setOption(OperateOption.create());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(bookId));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(op, rows);
        plugin.beforeDoOperation(args);
        return args;
    }

    @Test
    void disablingABookWithUnpostedVouchersWaitsForConfirmation() {
        // Book 10 (org 1) has unposted voucher 100 in its current period 202400005. Book 20 (org
        // 3) has only the posted voucher 101.
        saved("gl_accountbook", "id", 10L, "org", 1L, "bookstype", 2L, "accounttable", 30L, "curperiod", 202400005L, "enable", "1");
        saved("gl_accountbook", "id", 20L, "org", 3L, "bookstype", 2L, "accounttable", 30L, "curperiod", 202400005L, "enable", "1");
        saved("gl_voucher", "id", 100L, "org", 1L, "booktype", 2L, "period", 202400005L, "ispost", false);
        saved("gl_voucher", "id", 101L, "org", 3L, "booktype", 2L, "period", 202400005L, "ispost", true);

        RequestContext.getOrCreate().setUserId("7");
        ListView view = new ListView("gl_accountbook");
        GLAccountBookList plugin = view.addPlugin(new GLAccountBookList());

        // Book 20 has nothing unposted, so its disable is not cancelled.
        assertFalse(disable(plugin, 20L).isCancel());

        BeforeDoOperationEventArgs args = disable(plugin, 10L);
        assertTrue(args.isCancel());
        // The message ends with a tab and a newline, and the assertion needs them exactly.
        assertEquals("禁用账簿中存在未过账凭证。\t\n", view.lastMessage().text);
        // The Yes answer re-invokes the disable operation exactly once.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("disable"), view.invokedOperations);
    }

    @Test
    void theListShowsOnlyTheBooksOfTheOrgsTheUserMayView() {
        saved("gl_accountbook", "id", 10L, "org", 1L, "bookstype", 2L);
        saved("gl_accountbook", "id", 20L, "org", 3L, "bookstype", 2L);
        RequestContext.getOrCreate().setUserId("7");
        ListView view = new ListView("gl_accountbook");
        view.addPlugin(new GLAccountBookList());

        assertEquals(List.of(), view.loadData()); // no org permission at all
        // Gives user 7 the named permission item on gl_accountbook for org 1 only.
        PermissionServiceHelper.grant(7L, 1L, "gl_accountbook", "47150e89000000ac");
        // Only org 1 is permitted, so only book 10 is listed.
        assertEquals(List.of(10L), view.loadData().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }
}
