/*
 * Tests AccountTableExistsChecker, which fails a book's close when the book's bd_accounttable is
 * disabled. book() saves a chart under the given id and a gl_accountbook with id org*10 and book
 * type 2 pointing at it. check() runs the checker for an org with book type '2'. A failing result
 * names bd_accounttable as its online view and carries serialized filter parameters that select
 * the offending chart.
 */
package kd.fi.gl.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AccountTableExistsCheckerTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    private static DynamicObject table(long tableId, String enable) {
        DynamicObject table = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accounttable"));
        table.set("id", tableId);
        table.set("enable", enable);
        return ORM.storeSave(table);
    }

    private static void book(long org, long tableId, String enable) {
        DynamicObject table = table(tableId, enable);
        DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        book.set("id", org * 10);
        book.set("org", org);
        book.set("bookstype", 2L);
        book.set("accounttable", table);
        ORM.storeSave(book);
    }

    /**
     * Only org and book type go into the context, since this checker is run without a period.
     */
    private static CheckResult check(long org) throws Throwable {
        CheckContext context = new CheckContext();
        context.setOrgId(org);
        context.setSubBizAppId("2");
        return new AccountTableExistsChecker().execute(context);
    }

    @Test
    void aBookWhoseChartOfAccountsIsDisabledMayNotClose() throws Throwable {
        // Org 1's chart 100 stays enabled, so its close passes.
        book(1L, 100L, "1");
        assertTrue(check(1L).getIsSuccess());

        book(2L, 200L, "1");
        table(200L, "0"); // disabled after the book was made
        CheckResult disabled = check(2L);
        assertFalse(disabled.getIsSuccess());
        assertEquals("bd_accounttable", disabled.getOnlineViewId());
        // the online view lists the book's disabled chart of accounts
        assertEquals(List.of(200L), QueryServiceHelper.query("bd_accounttable", "id",
                new QFilter[] {QFilter.fromSerializedString(disabled.getOnlineQueryParams())})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        // Org 9 has no book, and the checker reports this by throwing KDBizException rather than
        // by returning a failed result.
        assertThrows(KDBizException.class, () -> check(9L));
    }
}
