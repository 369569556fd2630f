/*
 * Presents a voucher DynamicObject through the IVoucher interface. Each getter reads the named
 * property from the wrapped object on every call through the DynWrapper helpers, and the one
 * setter writes bizdate back into the same object.
 */
package kd.fi.gl.business.vo.voucher.wrap;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 凭证数据包的 IVoucher 视图：每次读取都直接取数据包上的值
 */
public class DynamicVoucherWrap extends DynWrapper implements IVoucher {

    public DynamicVoucherWrap(DynamicObject voucher) {
        super(voucher);
    }

    @Override
    public long getOrgId() {
        // The "org.id" path reads the id of the referenced organization, not the reference object.
        // booktype and localcur below work the same way.
        return getLong("org.id");
    }

    @Override
    public long getBookTypeId() {
        return getLong("booktype.id");
    }

    @Override
    public Date getBookedDate() {
        return getDate("bookeddate");
    }

    @Override
    public Date getBizDate() {
        return getDate("bizdate");
    }

    /**
     * Writes into the wrapped object itself, so anything else holding the same DynamicObject sees
     * the new bizdate.
     */
    @Override
    public void setBizDate(Date bizDate) {
        set("bizdate", bizDate);
    }

    @Override
    public long getLocalCurId() {
        return getLong("localcur.id");
    }

    @Override
    public String getSourceType() {
        return getString("sourcetype");
    }
}
