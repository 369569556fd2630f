/*
 * Drives one notice-reconciliation rule. doAction keeps one notice per voucher entry and passes
 * the list to the subclass's check. The context then receives the resulting logs through update.
 * Subclasses build their results from the shared helpers: signed amounts, isOffset for the
 * zero-sum test, match for greedy pairing between two sides, and matchWithinGroup, which splits
 * one group by sign before calling match.
 */
package kd.fi.gl.checkstatus.unit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;

/**
 * 通知单勾稽逻辑单元：从待勾稽通知单中按本单元的规则找出金额相互抵销的通知单，生成勾稽关系后更新上下文。
 * <p>
 * 抵销：原币币别相同、按借贷方向取正负后金额合计为零（“同方向一正一负”或“借贷相反金额相同”）；
 * 启用本位币勾稽时本位币也须如此。先一对一匹配，启用多对多时剩余的通知单合计抵销则一起勾稽。
 */
public abstract class AbstractNoticeCheckLogicUnit {

    /**
     * With nothing ready, update is not called at all.
     */
    public void doAction(NoticeCheckContext checkContext) {
        if (checkContext.getReadyCheckDatas().isEmpty()) {
            return;
        }
        // 同一分录的发送、接收通知单只取一张参与比对
        Map<Long, AbstractNotice> byEntry = new LinkedHashMap<>();
        for (AbstractNotice notice : checkContext.getReadyCheckDatas()) {
            // putIfAbsent keeps the first notice met for each entry id. The LinkedHashMap keeps
            // input order, so subclasses get a stable order.
            byEntry.putIfAbsent(notice.getEntryId(), notice);
        }
        Set<NoticeCheckLog> logs = check(new ArrayList<>(byEntry.values()), checkContext);
        // update is called even when check returns an empty set.
        checkContext.update(logs);
    }

    /**
     * 本单元的勾稽规则
     *
     * @param notices 待勾稽的通知单（每个分录一张）
     */
    protected abstract Set<NoticeCheckLog> check(List<AbstractNotice> notices, NoticeCheckContext checkContext);

    protected static BigDecimal signedOriAmount(AbstractNotice notice) {
        // A null amount counts as zero.
        BigDecimal amount = notice.getOriAmount() == null ? BigDecimal.ZERO : notice.getOriAmount();
        // A credit of 100 gives -100, and a debit of 100 gives 100.
        return isDebit(notice.getOriAmountDc()) ? amount : amount.negate();
    }

    protected static BigDecimal signedLocAmount(AbstractNotice notice) {
        BigDecimal amount = notice.getLocAmount() == null ? BigDecimal.ZERO : notice.getLocAmount();
        return isDebit(notice.getLocAmountDc()) ? amount : amount.negate();
    }

    /**
     * 借方（"1"）或现金流入（"i"，现金流量通知单的方向）取正数，其余取负数，与通知单报表的合计一致
     */
    private static boolean isDebit(String dc) {
        // Any other value, null included, gives false and makes the amount negative.
        return "1".equals(dc) || "i".equals(dc);
    }

    private static boolean useLocal(AbstractNotice notice, NoticeCheckContext checkContext) {
        // Local currency is checked only when the context enables it and the notice supports it.
        return checkContext.isLocalCurrencyCheckEnable() && notice.isLocCheckEnable();
    }

    /**
     * 一组通知单是否相互抵销
     */
    protected static boolean isOffset(List<AbstractNotice> notices, NoticeCheckContext checkContext) {
        // A single notice or an empty list never offsets.
        if (notices.size() < 2) {
            return false;
        }
        AbstractNotice first = notices.get(0);
        BigDecimal oriSum = BigDecimal.ZERO;
        BigDecimal locSum = BigDecimal.ZERO;
        for (AbstractNotice notice : notices) {
            // Each currency is compared with the first notice's. Objects.equals makes two null
            // currency ids equal.
            if (!Objects.equals(first.getOriCurrencyId(), notice.getOriCurrencyId())) {
                return false;
            }
            // Only the first notice decides whether local currency is checked for the whole group.
            if (useLocal(first, checkContext) && !Objects.equals(first.getLocCurrencyId(), notice.getLocCurrencyId())) {
                return false;
            }
            oriSum = oriSum.add(signedOriAmount(notice));
            // locSum is always summed but only tested when local checking applies.
            locSum = locSum.add(signedLocAmount(notice));
        }
        // Example: a debit of 100 and a credit of 100 in the same currency give 100 + (-100) = 0,
        // so they offset. Two debits of 100 and -100 offset the same way.
        return oriSum.signum() == 0 && (!useLocal(first, checkContext) || locSum.signum() == 0);
    }

    protected static boolean isOffset(AbstractNotice a, AbstractNotice b, NoticeCheckContext checkContext) {
        List<AbstractNotice> pair = new ArrayList<>(2);
        pair.add(a);
        pair.add(b);
        return isOffset(pair, checkContext);
    }

    protected static NoticeCheckLog createLog(List<AbstractNotice> own, List<AbstractNotice> op, NoticeCheckContext checkContext) {
        NoticeCheckLog log = new NoticeCheckLog(checkContext.getCheckType());
        own.forEach(log::addEntry);
        op.forEach(log::addOpEntry);
        return log;
    }

    /**
     * 本方与对方两组通知单按顺序一对一匹配；启用多对多时，剩余通知单合计抵销则生成一个勾稽关系
     */
    protected static Set<NoticeCheckLog> match(List<AbstractNotice> own, List<AbstractNotice> op, NoticeCheckContext checkContext) {
        // A HashSet relies on NoticeCheckLog equality, so a link with the same entries is kept
        // once.
        Set<NoticeCheckLog> logs = new HashSet<>();
        List<AbstractNotice> restOwn = new ArrayList<>(own);
        List<AbstractNotice> restOp = new ArrayList<>(op);
        // Greedy pass in list order. Each own notice takes the first remaining opposite notice
        // that offsets it, and once used an opposite notice is not offered again.
        for (AbstractNotice a : own) {
            for (AbstractNotice b : restOp) {
                // A notice is never paired with the same entry.
                if (!a.getEntryId().equals(b.getEntryId()) && isOffset(a, b, checkContext)) {
                    List<AbstractNotice> ownSide = new ArrayList<>(1);
                    ownSide.add(a);
                    List<AbstractNotice> opSide = new ArrayList<>(1);
                    opSide.add(b);
                    logs.add(createLog(ownSide, opSide, checkContext));
                    restOwn.remove(a);
                    restOp.remove(b);
                    // break is required right after removing b from restOp. Continuing the foreach
                    // over restOp would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        // Leftovers are linked together only when both sides still hold notices and all of them
        // together sum to zero. Example: own debit 100 against opposite credits of 60 and 40 pairs
        // nothing one to one, but 100 - 60 - 40 = 0 makes one log with one own and two opposite
        // entries.
        if (checkContext.isMulCheckEnable() && !restOwn.isEmpty() && !restOp.isEmpty()) {
            List<AbstractNotice> all = new ArrayList<>(restOwn);
            all.addAll(restOp);
            if (isOffset(all, checkContext)) {
                logs.add(createLog(restOwn, restOp, checkContext));
            }
        }
        return logs;
    }

    /**
     * 同一组内相互抵销：按金额正负分成两方后匹配
     */
    protected static Set<NoticeCheckLog> matchWithinGroup(List<AbstractNotice> group, NoticeCheckContext checkContext) {
        List<AbstractNotice> positive = new ArrayList<>();
        List<AbstractNotice> negative = new ArrayList<>();
        for (AbstractNotice notice : group) {
            // Zero amounts go to the positive side.
            if (signedOriAmount(notice).signum() >= 0) {
                positive.add(notice);
            } else {
                negative.add(notice);
            }
        }
        // The positive notices act as the own side.
        return match(positive, negative, checkContext);
    }
}
