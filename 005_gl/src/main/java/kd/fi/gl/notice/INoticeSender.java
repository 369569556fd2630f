package kd.fi.gl.notice;

import java.util.List;

/**
 * Sends the notices of a batch of vouchers.
 */
public interface INoticeSender {

    /**
     * @return the number of notices sent
     */
    int send(List<Long> voucherIds);
}
