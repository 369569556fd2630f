/*
 * Runs checking for gl_cfnotice notices. Unchecked notices (checkstatus "0") are wrapped as
 * CFNoticeEntity, and each check type maps to a fixed list of logic units run in list order.
 * Status goes to t_gl_cfnotice and logs to gl_cfnotice_relation. Local-currency checking is always
 * off, and many-to-many checking is on only for manual and semi-auto.
 */
package kd.fi.gl.checkstatus.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.CFNoticeEntity;
import kd.fi.gl.checkstatus.unit.AbstractNoticeCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.SameReceiveOrgCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.SameVchAndROrgCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.TimeSequenceCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.VoucherAgainstCheckLogicUnit;

/**
 * 现金流量通知单勾稽
 */
public class CFNoticeCheckService extends AbstractNoticeCheckService {

	@Override
	protected List<AbstractNotice> convertToAbstractNoticeWithOutChecked(DynamicObject[] allNotices) {
		return Stream.of(allNotices)
				.filter(x -> "0".equals(x.getString("checkstatus")))
				.map(CFNoticeEntity::new)
				.collect(Collectors.toList());
	}

	@Override
	protected List<AbstractNoticeCheckLogicUnit> getLogicUnits(String checkType) {
		List<AbstractNoticeCheckLogicUnit> units = new ArrayList<AbstractNoticeCheckLogicUnit>();
		// Auto adds voucher-against matching between the receive-org checks and the time-sequence
		// check. An unknown type yields an empty list, which the base class logs before returning
		// nothing.
		switch (checkType) {
			case "checktype_manual":
				units.add(new SameVchAndROrgCheckLogicUnit());
				units.add(new SameReceiveOrgCheckLogicUnit());
				units.add(new TimeSequenceCheckLogicUnit());
				break;
			case "checktype_auto":
				units.add(new SameVchAndROrgCheckLogicUnit());
				units.add(new SameReceiveOrgCheckLogicUnit());
				units.add(new VoucherAgainstCheckLogicUnit());
				units.add(new TimeSequenceCheckLogicUnit());
				break;
			case "checktype_semi_auto":
				units.add(new VoucherAgainstCheckLogicUnit());
				break;
			default:
				break;
		}
		return units;
	}

	@Override
	protected String getEntityDbTableName() {
		return "t_gl_cfnotice";
	}

	@Override
	protected String getLogEntityName() {
		return "gl_cfnotice_relation";
	}

	@Override
	protected boolean getMulCheckEnable(String checkType) {
		return "checktype_manual".equals(checkType) || "checktype_semi_auto".equals(checkType);
	}

	@Override 
	protected boolean getInitLocCurrencyCheckEnable(long excuteOrgId) {
		// No organization parameter is read for cash-flow notices.
		return false;
	}

	@Override
	protected String getEntityName() {
		return "gl_cfnotice";
	}
}
