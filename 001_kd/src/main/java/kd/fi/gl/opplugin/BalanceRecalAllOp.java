/*
 * Recalculates stored general ledger results (account balances, cash flow balances or both) for
 * account books chosen by operation options. beginOperationTransaction picks the books in one of
 * two ways. With the fi.gl.recal.all parameter on and the recalall variable set, it takes every
 * business book; otherwise it uses the comma-separated org list. It then hands each book to
 * recalAcctBal or recalCfBal, which lock per org and book type, clear stored results, rebuild the
 * start period and replay later periods through calculate. Skipped books add to failedMessages,
 * which onReturnOperation turns into a failed result.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.AcctBalanceCalculator;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.BalanceCheckHelper;

/**
 * 账簿下所有科目或现金流量项目 余额重算  <br>
 *  根据操作传入的参数进行重算
 */
public class BalanceRecalAllOp extends AbstractOperationServicePlugIn {
    private Log logger = LogFactory.getLog("BalanceRecalAllOp");
    /**
     * Holds one message per skipped book for the whole run; onReturnOperation reports them, so a
     * single entry marks the operation unsuccessful even if other books were recalculated.
     */
    private final List<String> failedMessages = new ArrayList<>(2);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //参数，是否发起全量重算
        if (BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.recal.all", false)
            && getOption().containsVariable("recalall")) {
            DynamicObjectCollection bizBook = BalanceCheckHelper.getBizBook(null);
            List<Long> bookId = bizBook.stream().map(x -> x.getLong("id"))
                    .collect(Collectors.toList());
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookId.toArray(new Long[]{}),
                    "gl_accountbook");
            int i = 0;
            int size = books.size();
            String type = this.getOption().getVariableValue("type");
            // Type 1 rebuilds account balances and type 2 cash flow balances; type 3 does both per
            // book, account first. Any other value does nothing in this branch.
            if (type.equals("1")) {
                for (DynamicObject book : books.values()) {
                    recalAcctBal(book);
                    if (DebugTrace.enable()) {
                        // i is zero-based, so with five books the last message reads
                        // total:5,index:4.
                        logger.info(String.format("recal finish. total:%s,index:%s", size, i));
                    }
                    i++;
                }
            } else if (type.equals("2")) {
                for (DynamicObject book : books.values()) {
                    recalCfBal(book);
                    if (DebugTrace.enable()) {
                        logger.info(String.format("recal finish. total:%s,index:%s", size, i));
                    }
                    i++;
                }
            } else if (type.equals("3")) {
                for (DynamicObject book : books.values()) {
                    recalAcctBal(book);
                    recalCfBal(book);
                    if (DebugTrace.enable()) {
                        logger.info(String.format("recal finish. total:%s,index:%s", size, i));
                    }
                    i++;
                }
            }
        }else{
            // Only types 1 and 2 are handled when books are chosen by org; type 3 falls to default
            // and recalculates nothing.
            String type = this.getOption().getVariableValue("type");
            //参数：对应的组织
            String org = getOption().getVariableValue("org");
            String[] split = org.split(",");
            if(split.length>0){
                // For example, "101,102" gives {101, 102}; a non-numeric part makes Long.parseLong
                // throw NumberFormatException.
                Set<Long> orgIds = Arrays.stream(split).map(x -> Long.parseLong(x)).collect(Collectors.toSet());
                switch (type){
                    case "1":
                        // Account recalculation takes books from the business-book helper
                        // restricted to these orgs, while case 2 filters gl_accountbook on org
                        // directly.
                        DynamicObjectCollection bizBook = BalanceCheckHelper.getBizBook(orgIds);
                        if (!bizBook.isEmpty()){
                            List<Long> bookId = bizBook.stream().map(x -> x.getLong("id"))
                                    .collect(Collectors.toList());
                            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookId.toArray(new Long[]{}),
                                    "gl_accountbook");
                            //科目重算
                            if (type.equals("1")) {
                                for (DynamicObject book : books.values()) {
                                    recalAcctBal(book);
                                }
                            }
                        }
                        break;
                    case "2":
                        QFilter forgid = new QFilter("org", "in", orgIds);
                        Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
                                new QFilter[]{forgid});
                        for (DynamicObject book : books.values()) {
                            recalCfBal(book);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds account balances for one org and book type. It clears the stored balances, replays
     * the start period, reloads the opening data, then recalculates each later period in ascending
     * order. If the lock is held elsewhere, the book is skipped and reported, which makes the
     * operation fail.
     */
    private void recalAcctBal(DynamicObject book) {
        long btId = book.getLong("bookstype_id");
        long startperiodId = book.getLong("startperiod_id");
        long orgId = book.getLong("org_id");
        //按组织和账簿类型加锁后重算科目余额
        if (!Lock.tryLock(orgId, btId, LockKey.BalanceCal, () -> {
            try (TXHandle txh = TX.requiresNew()) {
                // executeSql runs each statement in its own new transaction, so it commits
                // separately from the enclosing one. Pending log rows are flagged calculated, then
                // both balance tables are emptied for this org and book type.
                executeSql(orgId, btId,
                        "update t_gl_balance_log set fcalculated='1' where forgid=? and fbooktypeid=? and fcalculated='0'");
                executeSql(orgId, btId, "delete from t_gl_balance where forgid=? and fbooktypeid=?");
                executeSql(orgId, btId, "delete from t_gl_acctbalance where forgid=? and fbooktypeid=?");
                calculate(orgId, btId, startperiodId, "gl_balance_log");
                // CloseInitBalanceOp then rebuilds the opening data from the book: common assist
                // data, multi-currency data, then the update, in that order.
                CloseInitBalanceOp op = new CloseInitBalanceOp();
                op.initComassist(book);
                op.initMulCur(book);
                op.doUpdate(book);
            }
            // The last period to replay is the one getMaxVchPeriodId returns, or the book's
            // current period when that is null.
            Long vperiodId = BalanceCheckHelper.getMaxVchPeriodId(orgId, btId, startperiodId);
            //逐期重算起始期间之后的各期间
            long endperiodid = vperiodId != null ? vperiodId : book.getLong("curperiod_id");
            QFilter ftypeId = new QFilter("periodtype", "=", book.getLong("periodtype_id"));
            QFilter fid1 = new QFilter("id", ">", startperiodId);
            QFilter fid2 = new QFilter("id", "<=", endperiodid);
            // Selects periods of the book's period type with an id above the start and up to the
            // end, ordered by id. For example, start 100 and end 103 yields 101, 102, 103,
            // recalculated in that order; if the end is not above the start, only the start period
            // is rebuilt.
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId},
                    "id");
            if (col.isEmpty() == false) {
                for (DynamicObject obj : col) {
                    calculate(orgId, btId, obj.getLong("id"), "gl_balance_log");
                }
            }
        })) {
            // 警告：未获取到分布式锁，请稍后再试
            logger.info("get lock fail, please try later");
            failedMessages.add("get lock fail, skip recalculate:" + book.getString("number"));
        }
    }

    /**
     * Cash flow counterpart of recalAcctBal. It requires a cash flow initial period, locks on
     * CashflowCal rather than BalanceCal, clears only t_gl_cashflow and initialises through
     * CloseInitCashflowOp. Calculation still starts from the book's start period.
     */
    private void recalCfBal(DynamicObject book) {
        long cashInitPeriodId = book.getLong(GLField.id_("cashinitperiod"));
        // A zero id means the book has no cash flow initial period; it is reported as skipped
        // without taking the lock.
        if (cashInitPeriodId == 0) {
            // 警告：现金流量账簿期初期间为空，不执行现金流量重算
            failedMessages.add("cash init period empty, skip recalculate:" + book.getString("number"));
            return;
        }
        long btId = book.getLong("bookstype_id");
        long startperiodd = book.getLong("startperiod_id");
        long orgId = book.getLong("org_id");
        // The in-memory book gets the cash flow initial period as its current period before it is
        // passed to CloseInitCashflowOp.
        book.set("curperiod", book.getDynamicObject("cashinitperiod"));
        if (!Lock.tryLock(orgId, btId, LockKey.CashflowCal, () -> {
            try (TXHandle txh = TX.requiresNew()) {
                executeSql(orgId, btId,
                        "update t_gl_cashflow_log set fcalculated='1' where forgid=? and fbooktypeid=? and fcalculated='0'");
                executeSql(orgId, btId, "delete from t_gl_cashflow where forgid=? and fbooktypeid=?");
                calculate(orgId, btId, startperiodd, "gl_cashflow_log");
                CloseInitCashflowOp op = new CloseInitCashflowOp();
                op.initComassist(book);
                op.updateBalance(book);
            }
            Long vperiodId = BalanceCheckHelper.getMaxVchPeriodId(orgId, btId, startperiodd);
            long endperiodid = vperiodId != null ? vperiodId : book.getLong("curperiod_id");
            QFilter ftypeId = new QFilter("periodtype", "=", book.getLong("periodtype_id"));
            QFilter fid1 = new QFilter("id", ">", startperiodd);
            QFilter fid2 = new QFilter("id", "<=", endperiodid);
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId},
                    "id");
            if (col.isEmpty() == false) {
                for (DynamicObject obj : col) {
                    calculate(orgId, btId, obj.getLong("id"), "gl_cashflow_log");
                }
            }
        })) {
            // 警告：未获取到分布式锁，请稍后再试
            logger.info("get lock fail, please try later");
            failedMessages.add("get lock fail, skip recalculate:" + book.getString("number"));
        }
    }

    /**
     * Binds orgId then btId to the two placeholders, so every statement passed in must use
     * forgid=? and fbooktypeid=? in that order. It runs on the gl route.
     */
    private void executeSql(long orgId, long btId, String sql) {
        try (TXHandle txh = TX.requiresNew()) {
            DB.execute(DBRoute.of("gl"), sql, new Object[]{orgId, btId});
        }
    }

    /**
     * Drains pending work, then rebuilds one period. tableName only picks the path: gl_balance_log
     * gives the balance calculator plus the account-balance step, and any other name gives the
     * cash flow calculator.
     */
    private boolean calculate(long orgId, long bookTypeId, long periodId, String tableName) {
        int count = 0;
        ICalculator calculator = "gl_balance_log".equals(tableName) ? CalculatorFactory.createBalanceCalculator()
                : CalculatorFactory.createCashflowCalculator();
        AcctBalanceCalculator cal = new AcctBalanceCalculator(); //科目余额计算器
        // Each round commits on its own, and the loop repeats until calculate returns zero or
        // less; a return of 3 triggers another round.
        do {
            try (TXHandle txh = TX.requiresNew()) {
                count = calculator.calculate(orgId, bookTypeId);
            }
        } while (count > 0);
        try (TXHandle txh = TX.requiresNew()) {
            // An exception marks the transaction for rollback and is rethrown, so the period and
            // account recalculations are undone together.
            try {
                calculator.reCalculate(orgId, bookTypeId, periodId);
                if ("gl_balance_log".equals(tableName)) {
                    cal.reCalculateAcct(orgId, bookTypeId, periodId);
                }
            } catch (Exception ex) {
                txh.markRollback();
                throw ex;
            }
        }
        // Returns true whenever no exception escapes.
        return true;
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);

        // Messages are joined with semicolons, so two skipped books give "msg1;msg2" as the result
        // message.
        if (!failedMessages.isEmpty()) {
            e.getOperationResult().setMessage(String.join(";", failedMessages));
            // 由于重算失败，操作未成功
            getOperationResult().setSuccess(false);
        }
    }
}
