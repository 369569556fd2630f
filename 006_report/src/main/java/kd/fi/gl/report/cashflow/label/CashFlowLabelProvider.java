/*
 * Supplies the fixed row captions for a cash flow report; each static method returns one localized
 * string and shares no state with the others. Each one calls ResManager.loadKDString with Chinese
 * default text, a resource key and the "fi-gl-report" project.
 */
package kd.fi.gl.report.cashflow.label;

import kd.bos.dataentity.resource.ResManager;

/**
 * The resource keys run CashFlowCollector_0 to _9, so a changed key changes which translation is
 * found. Captions starting with 加： (add) or 减： (subtract) mark lines that are added to or
 * subtracted from a total.
 */
public class CashFlowLabelProvider {
    public static String getNetIncreaseInCashAndEquivalentsLabel() {
        return ResManager.loadKDString("现金及现金等价物净增加额", "CashFlowCollector_0", "fi-gl-report");
    }

    public static String getBeginningCashAndEquivalentsLabel() {
        return ResManager.loadKDString("加：期初现金及现金等价物余额", "CashFlowCollector_1", "fi-gl-report");
    }

    public static String getEndingCashAndEquivalentsLabel() {
        return ResManager.loadKDString("期末现金及现金等价物余额", "CashFlowCollector_2", "fi-gl-report");
    }

    public static String getEndingCashBalanceLabel() {
        return ResManager.loadKDString("现金的期末余额", "CashFlowCollector_3", "fi-gl-report");
    }

    public static String getBeginningCashBalanceLabel() {
        return ResManager.loadKDString("减：现金的期初余额", "CashFlowCollector_4", "fi-gl-report");
    }

    public static String getEndingCashEquivalentsLabel() {
        return ResManager.loadKDString("加：现金等价物的期末余额", "CashFlowCollector_5", "fi-gl-report");
    }

    public static String getBeginningCashEquivalentsLabel() {
        return ResManager.loadKDString("减：现金等价物的期初余额", "CashFlowCollector_6", "fi-gl-report");
    }

    public static String getNetChangeInCashAndEquivalentsLabel() {
        return ResManager.loadKDString("现金及现金等价物净变动情况：", "CashFlowCollector_7", "fi-gl-report");
    }

    public static String getNetAmountLabel() {
        return ResManager.loadKDString("净额", "CashFlowCollector_8", "fi-gl-report");
    }

    public static String getNetCashFromOperatingActivitiesLabel() {
        return ResManager.loadKDString("经营活动产生的现金流量净额", "CashFlowCollector_9", "fi-gl-report");
    }

}
