/*
 * Runs one recalculation of unaccounted current items in the background and reports progress to
 * the calling form through its page cache, under the "progress" key, with "error" set on failure.
 * A single-account run calls the synchronous update for one account and then deletes that
 * account's status rows. The organization and all-organization runs read matching initialized rows
 * and process them in two passes. Every path, including failure, ends by writing "100", which the
 * form's progress poll treats as the end.
 */
package kd.fi.gl.formplugin.recip;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.constant.GLConstants;

import org.apache.commons.lang3.tuple.Pair;

class RecalUnAcccurrentThread implements Runnable{
    private static final String PROGRESS = "progress";
    /**
     * Package visible so the form can clear and read the same cache key.
     */
    static final String ERROR = "error";
    OperationType operationType;
    long orgId = 0;
    long bookTypeId = 0;
    long acctTableId = 0;
    long acctMasterId = 0;
    IFormView view;
    Log log = LogFactory.getLog("RecalUnAcccurrentThread");
    String hundred = "100";

    /**
     * acctTableId is a boxed Long assigned to a long field, so passing null throws
     * NullPointerException here.
     */
    public RecalUnAcccurrentThread(long orgId, long bookTypeId, Long acctTableId, long acctMasterId, IFormView view,
                                   OperationType operationType) {
        super();
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.acctTableId = acctTableId;
        this.acctMasterId = acctMasterId;
        this.view = view;
        this.operationType = operationType;
    }

    @Override
    public void run() {
        try {
            // Only rows whose initialization has ended are read; the single-organization case
            // narrows this further by organization and account table.
            QFilter filter = new QFilter("isendinit", QCP.equals, "1");
            switch (operationType) {
                case SingleAccount:
                    //单个科目
                    UnAcccurrentUpdateUtil.syncReCalUnAcccurrent(orgId, bookTypeId, acctTableId, acctMasterId);
                    // Progress is written as 100 before the status delete below runs; if that
                    // delete fails, the catch block stores the error and writes 100 again.
                    view.getPageCache().put(PROGRESS, hundred);
                    // 清理历史脏数据
                    DB.execute(GLConstants.GL_DBRoute, "delete from t_gl_unacccurrent_status where forgid = ? and fbooktypeid = ? and facctableid = ? and faccountid = ?;",
                            new Object[]{orgId, bookTypeId, acctTableId, acctMasterId});
                    break;
                case SingleOrg:
                    //单个组织
                    filter.and(new QFilter("org", QCP.equals, orgId));
                    filter.and(new QFilter("accounttable", QCP.equals, acctTableId));
                    syncReCalUnAcccurrent(filter);
                    break;
                case AllOrg:
                    //所有组织 和 财务组织
                    syncReCalUnAcccurrent(filter);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            log.error(ex);
            // The form shows the error when it polls the progress, which ends the bar.
            view.getPageCache().put(ERROR, String.valueOf(ex.getMessage()));
            view.getPageCache().put(PROGRESS, hundred);
        }
    }

    private void syncReCalUnAcccurrent(QFilter filter) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_reci_init_state",
                "org,booktype,accounttable,account.masterid",filter.toArray(),null); DataSet copy = dataSet.copy()) {
            Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
            double totalRows = 0;
            while (copy.hasNext()) {
                totalRows++;
                Row next = copy.next();
                Long orgId = next.getLong("org");
                Long booktypeId = next.getLong("booktype");
                Long accounttableId = next.getLong("accounttable");
                Long acctMasterId = next.getLong("account.masterid");

                acctGroupMap.put(AccountGroup.of(orgId, booktypeId, accounttableId, acctMasterId, 0L),
                        Pair.of(new HashSet<>(0), new HashSet<>(0)));
                // A batch is flushed once the map holds 1000 entries or the last row is reached;
                // for example, 2500 rows give batches of 1000, 1000 and 500.
                if(acctGroupMap.size()<=999 && copy.hasNext()) continue;
                //分批计算，减少SQL数量
                UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
                acctGroupMap.clear();
            }

            log.info("RecalUnAcccurrentThread#syncReCalUnAcccurrent_totalRows:{}",totalRows);
            int index = 1;
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long orgId = next.getLong("org");
                Long booktypeId = next.getLong("booktype");
                Long accounttableId = next.getLong("accounttable");
                Long acctMasterId = next.getLong("account.masterid");

                Map<AccountGroup, Pair<Set<Long>, Set<Long>>> singleAcctGroupMap =
                        Collections.singletonMap(AccountGroup.of(orgId, booktypeId, accounttableId, acctMasterId, 0L),
                                Pair.of(new HashSet<>(0), new HashSet<>(0)));
                UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(singleAcctGroupMap);
                // totalRows is a double, so this is not integer division: row 3 of 8 gives 37.5,
                // truncated to 37.
                String progress = String.valueOf((int) (index / totalRows * 100));
                if(DebugTrace.enable()){
                    log.info("RecalUnAcccurrentThread#syncReCalUnAcccurrent_index:{},totalRows:{},progress:{}",index,totalRows,progress);
                }
                view.getPageCache().put(PROGRESS, progress);
                index++;
            }
            // With zero matching rows neither loop runs, and this line alone moves progress to
            // 100.
            view.getPageCache().put(PROGRESS, hundred);
        }
    }
}
