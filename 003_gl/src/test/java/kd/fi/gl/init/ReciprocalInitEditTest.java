/*
 * Drives the reciprocal-account import plugin with hand-built rows against an empty store.
 * initImportData collects refusal messages under each row's index. beforeImportData throws for a
 * row whose book can't be found.
 */
package kd.fi.gl.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/** An imported row whose account is not a reciprocal account of its book is refused under its own index. */
class ReciprocalInitEditTest {

    /**
     * Org, book type and account are each given as a mutable map holding only a number.
     */
    private static Map<String, Object> row(String account) {
        Map<String, Object> row = new HashMap<>();
        row.put("org", new HashMap<>(Map.of("number", "ORG1")));
        row.put("booktype", new HashMap<>(Map.of("number", "BT")));
        row.put("account", new HashMap<>(Map.of("number", account)));
        return row;
    }

    @Test
    void eachRefusedRowKeepsItsOwnMessage() {
        ORM.storeClear();
        ThreadCache.clear();
        // The store is empty, so neither 1122 nor 9999 resolves to a reciprocal account of any
        // book.
        List<Map<String, Object>> rows = new ArrayList<>(List.of(row("1122"), row("9999")));
        InitImportDataEventArgs e = new InitImportDataEventArgs(this, rows, new HashMap<>());

        new ReciprocalInitEdit().initImportData(e);

        // Messages are keyed by row index 0 and 1, with one message each rather than merged into
        // one.
        assertEquals(Map.of(0, List.of("非往来科目不可新增往来初始化数据。"), 1, List.of("非往来科目不可新增往来初始化数据。")),
                e.getCancelMessages());
    }

    @Test
    void aRowOfABookThatDoesNotExistIsRefusedWithItsMessage() {
        ORM.storeClear();
        ThreadCache.clear();
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(this, row("1122"), new HashMap<>());

        KDBizException refused = assertThrows(KDBizException.class, () -> new ReciprocalInitEdit().beforeImportData(e));
        assertEquals("请维护账簿信息。", refused.getMessage());
    }
}
