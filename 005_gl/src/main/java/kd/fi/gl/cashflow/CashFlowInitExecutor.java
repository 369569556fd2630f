/*
 * Parses the comma-joined org ids, then loads, in one query, the book of each org that has the
 * given book type. It then runs the operation on each book's gl_endinit object, one org at a time,
 * in the order the ids were given. It counts successes and failures and joins the failure messages
 * line by line into the result map. A repeated org id is processed and counted again.
 */
package kd.fi.gl.cashflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 现金流量批量结束初始化/反初始化: runs the given operation ("closeinitcashflow" or
 * "anticloseinitcashflow") on the "gl_endinit" object of each org's book of the book type, one org
 * at a time, and counts the orgs that succeeded and failed.
 */
public class CashFlowInitExecutor {

    /**
     * @param actionId the operation key
     * @param orgs     org ids, comma-joined
     * @return "successcount" and "faultcount" (Integer) and "errormsg" (the failure messages, one a
     *         line; empty when all succeeded)
     */
    public static HashMap<String, Object> batchInit(String actionId, String orgs, long bookTypeId) {
        List<Long> orgIds = new ArrayList<>();
        if (orgs != null) {
            // Blank pieces are skipped, so "1,,2, " gives [1, 2]; a piece that is not a number
            // throws NumberFormatException.
            for (String s : orgs.split(",")) {
                if (!s.trim().isEmpty()) {
                    orgIds.add(Long.valueOf(s.trim()));
                }
            }
        }
        // Keyed by org: should an org have more than one book of the type, the last row read wins.
        Map<Long, DynamicObject> bookByOrg = new LinkedHashMap<>();
        // With no org ids the query is skipped and the result is zero successes, zero failures and
        // an empty message.
        if (!orgIds.isEmpty()) {
            QFilter filter = new QFilter("org", QCP.in, orgIds).and(new QFilter("bookstype", QCP.equals, bookTypeId));
            for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "id,org,org.name", new QFilter[]{filter})) {
                bookByOrg.put(book.getLong("org"), book);
            }
        }
        int successCount = 0;
        int faultCount = 0;
        StringBuilder errorMsg = new StringBuilder();
        for (Long orgId : orgIds) {
            DynamicObject book = bookByOrg.get(orgId);
            // An org with no book of the type counts as a failure; its message shows the org id,
            // since no name was loaded.
            if (book == null) {
                faultCount++;
                appendLine(errorMsg, String.format(ResManager.loadKDString("组织%s没有该账簿类型的账簿。",
                        "CashFlowInitExecutor_0", "fi-gl-business", new Object[0]), orgId));
                continue;
            }
            // Loads the full gl_endinit object by the book's id, because the query rows hold only
            // id and org fields.
            DynamicObject bookOp = BusinessDataServiceHelper.loadSingle(book.getLong("id"), "gl_endinit");
            OperationResult result = OperationServiceHelper.executeOperate(actionId, "gl_endinit",
                    new DynamicObject[]{bookOp}, OperateOption.create());
            if (result.isSuccess()) {
                successCount++;
                continue;
            }
            faultCount++;
            String orgName = book.getString("org.name");
            List<String> messages = new ArrayList<>();
            // Item-level error and validation messages are preferred; the overall message is used
            // only when there are none; with neither, the org name alone is listed, so each
            // failure leaves at least one line.
            if (result.getAllErrorOrValidateInfo() != null) {
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    messages.add(info.getMessage());
                }
            }
            if (messages.isEmpty() && result.getMessage() != null) {
                messages.add(result.getMessage());
            }
            for (String message : messages) {
                appendLine(errorMsg, orgName + ": " + message);
            }
            if (messages.isEmpty()) {
                appendLine(errorMsg, orgName);
            }
        }
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("successcount", successCount);
        map.put("faultcount", faultCount);
        map.put("errormsg", errorMsg.toString());
        return map;
    }

    /**
     * The newline goes only between lines, so the text has no leading or trailing break.
     */
    private static void appendLine(StringBuilder sb, String line) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(line);
    }
}
