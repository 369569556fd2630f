package kd.fi.gl.util.cashflow;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Common part of the cash-flow presets: the preset of a book over a date range, built into the
 * filter context the preset implementations work on, and the preset lookup key of a row.
 */
public abstract class AbstractCashFlowPreset implements ICashFlowPreset {

    /**
     * Shared by every preset subclass.
     */
    protected static final Log logger = LogFactory.getLog(AbstractCashFlowPreset.class);

    /**
     * Cash-flow items read during one preset, by id.
     */
    protected final Map<Long, DynamicObject> cfItemMapCache = new HashMap<>(16);

    /**
     * Presets the vouchers of the book booked from startDate to endDate, replacing what is designated.
     */
    @Override
    public boolean preset(long orgId, long bookTypeId, Date startDate, Date endDate) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // A missing book stops the preset before any voucher is read.
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("未找到相应账簿。", "MainDesignateEdit_10",
                    "fi-gl-formplugin", new Object[0]));
        }
        FilterContext context = new FilterContext();
        context.setOrgId(orgId);
        context.setBookTypeId(bookTypeId);
        context.setBook(book);
        context.setStartDate(startDate);
        context.setEndDate(endDate);
        // The booked-date range includes both startDate and endDate.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("booktype", "=", bookTypeId));
        filter.and(new QFilter("bookeddate", ">=", startDate));
        filter.and(new QFilter("bookeddate", "<=", endDate));
        context.setqFilter(filter);
        return preset(context, true, null);
    }

    /**
     * The preset lookup key of a row: account, direction, assist group and item type.
     */
    protected PresetCashFlowItemParam buildPresetParam(PresetCashFlowDesignateNew cashFlowDesignate) {
        // The row's values are copied over unchanged, and the account longnumber is copied with
        // them.
        PresetCashFlowItemParam data = new PresetCashFlowItemParam();
        data.setAcctId(cashFlowDesignate.getAcctId());
        data.setDc(cashFlowDesignate.getDc());
        data.setAssgrp(cashFlowDesignate.getAssgrpId());
        data.setItemType(cashFlowDesignate.getItemType());
        data.setAcctLongnumber(cashFlowDesignate.getAcctLongNumber());
        return data;
    }
}
