/*
 * Builds an account book number from the org and book type numbers, appending a running suffix
 * while another book already uses it. Example: with A_B and A_B_1 taken, the result is A_B_2.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿编码：组织编码_账簿类型编码，已被其他账簿占用时追加序号
 */
public class AccountBookUtil {

    private AccountBookUtil() {
    }

    public static String getAccountBookNumber(String orgNumber, String bookTypeNumber, DynamicObject accountBook) {
        String base = orgNumber + "_" + bookTypeNumber;
        // The book's own id is excluded from the check, so a saved book keeps its current number;
        // with a null book the check covers all books.
        Object selfId = accountBook == null ? null : accountBook.getPkValue();
        String number = base;
        int seq = 1;
        while (isUsed(number, selfId)) {
            number = base + "_" + seq++;
        }
        return number;
    }

    private static boolean isUsed(String number, Object selfId) {
        QFilter filter = new QFilter("number", "=", number);
        if (selfId != null) {
            filter.and(new QFilter("id", "!=", selfId));
        }
        return QueryServiceHelper.exists("gl_accountbook", filter.toArray());
    }
}
