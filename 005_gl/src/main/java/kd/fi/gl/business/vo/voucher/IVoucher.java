/*
 * Read access to a voucher header's ids, dates, local currency id and source type, with a settable
 * business date.
 */
package kd.fi.gl.business.vo.voucher;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public interface IVoucher {
    long getId();

    long getOrgId();

    long getBookTypeId();

    Date getBookedDate();

    Date getBizDate();

    void setBizDate(Date bizDate);

    long getLocalCurId();

    String getSourceType();

    DynamicObject getDynamicObject(String prop);
}
