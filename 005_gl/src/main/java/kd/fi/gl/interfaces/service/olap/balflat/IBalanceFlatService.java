/*
 * Declares a service that turns persisted balance rows and a list of balance field ids into flat
 * balance rows.
 */
package kd.fi.gl.interfaces.service.olap.balflat;

import java.util.List;

import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.gl.business.service.olap.balflat.FlatBalanceRow;

public interface IBalanceFlatService {
    List<FlatBalanceRow> flatBalance(List<PersistedArrayRow> balanceRows, List<Long> balanceFields);
}
