/*
 * Backs a popup that lists accounting periods for reversing a period close and hands the chosen
 * ones back to the caller. Its inputs are the custom parameters set by whoever opens it: appid,
 * org list, period type, book entity and optional book type. afterCreateNewData uses them to query
 * each book's current period, plus its start period for gl and fa. It then limits the period list
 * to ids below the highest one found. beforeBindData turns on multi-select for gl when the
 * open-period parameter is set, and the OK click returns the selected primary keys together with
 * the caller's row indexes.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.enums.GLBillParamEnum;

/**
 * 反结账选择期间弹框
 */
public class ReperiodclosepopupPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String BTN_CANCLE = "canclebtn"; // 弹出页面取消按钮标识
    private static final String BTN_OK = "okbtn";  // 弹出页面确定按钮标识
    private static final int DESC = 2;

    @Override
    public void registerListener(EventObject e) {
        // 注册按钮事件
        this.addClickListeners(BTN_CANCLE, BTN_OK);
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 总账启用开放期间参数时，列表允许多选
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> map = parameter.getCustomParams();
        Object bizapp = map.get("appid");
        if ("gl".equalsIgnoreCase(bizapp.toString()) && GLBillParamEnum.OPEN_PERIOD.getBooleanValue()) {
            Map<String, Object> params = new HashMap<>();
            params.put("ismul", true);
            this.getView().updateControlMetadata("billlistap", params);
            BillList list = (BillList) this.getControl("billlistap");
            list.setMulti(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> map = parameter.getCustomParams();
        Object periodtype = map.get("periodtype");
        // The org list arrives as JSON text and is parsed back into a list for the "in" filter.
        List<Object> orglist = SerializationUtils.fromJsonString(map.get("orglist") + "", List.class);
        QFilter orgQ = new QFilter("org", "in", orglist);
        QFilter f = new QFilter("periodtype", "=", periodtype);

        // The book-type condition goes onto the org filter, so it only narrows which books are
        // queried, not which periods are listed.
        if (null != map.get("booktypefield") && !StringUtils.isBlank(map.get("booktypefield") + "")) {
            orgQ.and(new QFilter(map.get("booktypefield") + "", "=", Long.parseLong(map.get("booktype").toString())));
        }
        Object bizapp = map.get("appid");
        // Each returned row is one book; its period columns are read as longs below.
        DynamicObjectCollection books = QueryServiceHelper.query(map.get("entityname") + "", getSelect(bizapp + ""),
                new QFilter[] {orgQ, f});
        List<Long> periodid = new ArrayList<Long>();
        for (DynamicObject book : books) {
            periodid.add(book.getLong("curperiod"));
            // 总账和固定资产：期间范围 = 从当前会计期间到当前期初会计期间
            if (isFaOrGL(bizapp)) {
                periodid.add(book.getLong("startperiod"));
            }
        }
        // Sorting puts the smallest period id first and the largest last, which the range bounds
        // below rely on.
        Collections.sort(periodid);
        // 非总账模块需要过滤掉调整期
        if (bizapp != null && !"gl".equalsIgnoreCase(bizapp.toString())) {
            // Applies only to the period filter; gl keeps adjustment periods in the list.
            f.and(new QFilter("isadjustperiod", "=", "0"));
        }

        // With no books found, the always-false condition makes the list show no rows instead of
        // every period of the type.
        if (periodid.isEmpty()) {
            // 没有期间时，不显示
            f.and(new QFilter("1", "!=", "1", true));
        } else {
            // 从当前期初会计期间到当前会计期间
            if (isFaOrGL(bizapp)) {
                // Example for gl: a book with start period 101 and current period 105 sorts to
                // [101, 105], so ids 101 to 104 are listed. The current period itself is excluded
                // by the strict bound.
                f.and(new QFilter("id", ">=", periodid.get(0)));
            }
            // For other apps only current periods were collected, so there is no lower bound and
            // every earlier period of the type qualifies.
            f.and(new QFilter("id", "<", periodid.get(periodid.size() - 1)));
        }
        BillList list = (BillList) this.getControl("billlistap");
        FilterParameter filter = new FilterParameter();
        filter.setFilter(f);
        list.setFilterParameter(filter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        if (btn.getKey().equals(BTN_OK)) {
            BillList billList = (BillList) this.getControl("billlistap");
            int[] selectRows = billList.getEntryState().getSelectedRows(); // 获取列表所有选择行 
            // With nothing selected the popup stays open and only shows a tip.
            if (selectRows.length == 0) {
                // 反结账之前先选择要反结账的期间
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要反结账的期间。",
                    "ReperiodclosepopupPlugin_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
            Object[] periodIds = billList.getSelectedRows().getPrimaryKeyValues();
            Map<String, Object> retrunData = new HashMap<>();
            retrunData.put("periodIds", Stream.of(periodIds).collect(Collectors.toList()));
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> map = parameter.getCustomParams();
            // rowIndxs is not used here; it is passed straight back so the parent can match the
            // result to its own rows.
            List<Integer> rowIndxs = SerializationUtils.fromJsonString(map.get("rowIndxs") + "", List.class);
            retrunData.put("rowIndxs", rowIndxs);
            this.getView().returnDataToParent(retrunData);
            this.getView().close();
        }

    }

    private String getSelect(String appId) {
        String select = "curperiod";
        // A null appid reaches here as the text "null" and falls to the default.
        switch (appId) {
            case "gl":
            case "fa":
                return select + "," + "startperiod";
            default:
                return select;
        }
    }

    private boolean isFaOrGL(Object appId) {
        // Matching is case-sensitive, unlike the gl checks that use equalsIgnoreCase.
        return "fa".equals(appId) || "gl".equals(appId);
    }
}
