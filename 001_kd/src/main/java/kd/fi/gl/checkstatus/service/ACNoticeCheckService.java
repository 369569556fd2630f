/*
 * Runs checking for gl_acnotice notices. Only notices whose checkstatus is "0" are wrapped as
 * ACNoticeEntity, and the check type picks which logic units run, in list order. Manual and
 * semi-auto use fixed unit lists. Auto builds its list from gl_acnotice_scheme rows sorted by
 * checkorder, creating each enabled item's class by reflection. Status goes to t_gl_acnotice and
 * logs to gl_acnotice_relation; local-currency checking follows an organization parameter.
 */
package kd.fi.gl.checkstatus.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.checkstatus.checkinfo.ACNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.unit.AbstractNoticeCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.DapCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.SameReceiveOrgCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.SameVchAndROrgCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.TimeSequenceCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.VoucherAgainstCheckLogicUnit;
import kd.fi.gl.notice.enums.ACNoticeCheckTypeEnum;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 通知单（gl_acnotice）勾稽服务
 */
public class ACNoticeCheckService extends AbstractNoticeCheckService {

	private static Log logger = LogFactory.getLog(ACNoticeCheckService.class);

	@Override
	protected List<AbstractNotice> convertToAbstractNoticeWithOutChecked(DynamicObject[] allNotices) {
		// Any other checkstatus is dropped here, so the base class sees only unchecked notices and
		// returns an empty result when none remain.
		return Stream.of(allNotices).filter(x -> "0".equals(x.getString("checkstatus"))).map(ACNoticeEntity::new).collect(Collectors.toList());
	}

	@Override
	protected List<AbstractNoticeCheckLogicUnit> getLogicUnits(String checkType) {
		List<AbstractNoticeCheckLogicUnit> units = new ArrayList<>();
		// An unknown check type hits default and yields an empty list, which the base class logs
		// before returning nothing.
		switch (checkType) {
			case "checktype_manual":
				units.add(new SameVchAndROrgCheckLogicUnit());
				units.add(new SameReceiveOrgCheckLogicUnit());
				units.add(new TimeSequenceCheckLogicUnit());
				break;
			case "checktype_auto":
				// 通知单勾稽方案规则配置
				DataSet acnoticeSchemeDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acnotice_scheme",
						"checkitem, checkenable", new QFilter[0], "checkorder");
				// Rows arrive sorted by checkorder, so the scheme decides unit order. A row whose
				// code maps to no enum value, or whose checkenable is off, is skipped.
				for (Row row : acnoticeSchemeDt) {
					String checkItem = row.getString("checkitem");
					Boolean enable = row.getBoolean("checkenable");
					// 获取勾稽单元枚举
					ACNoticeCheckTypeEnum checkTypeEnum = ACNoticeCheckTypeEnum.getACNoticeCheckTypeEnumByCode(checkItem);
					if (checkTypeEnum != null && enable) {
						String className = checkTypeEnum.getClassName();
						try {
							// The class needs a no-argument constructor and must extend
							// AbstractNoticeCheckLogicUnit. A missing class, a failed construction
							// or a failed cast all end in the same business exception naming the
							// class.
							units.add((AbstractNoticeCheckLogicUnit) Class.forName(className).newInstance());
						} catch (Exception e) {
							logger.error(e.getMessage());
							throw new KDBizException(String.format(ResManager.loadKDString("类名：%s，对应的通知单勾稽逻辑单元不存在。", "ACNoticeCheckService_0", "fi-gl-opplugin",
									new Object[0]), className));
						}
					}
				}
				// Auto is the only type that raises an error on an empty list, for example when
				// every scheme row is disabled.
				if (units.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("通知单勾稽逻辑单元为空。", "ACNoticeCheckService_1", "fi-gl-opplugin", new Object[0]));
				} else {
					if (DebugTrace.enable()) {
						logger.info("通知单勾稽逻辑单元：" + units.stream().map(Object::getClass).collect(Collectors.toList()));
					}
				}
				break;
			case "checktype_semi_auto":
				units.add(new DapCheckLogicUnit());
				units.add(new VoucherAgainstCheckLogicUnit());
				break;
			default:
				break;
		}
		return units;
	}

	@Override
	protected String getEntityDbTableName() {
		return "t_gl_acnotice";
	}

	@Override
	protected String getLogEntityName() {
		return "gl_acnotice_relation";
	}

	@Override
	protected boolean getMulCheckEnable(String checkType) {
		return "checktype_manual".equals(checkType) || "checktype_semi_auto".equals(checkType);
	}

	@Override
	protected boolean getInitLocCurrencyCheckEnable(long excuteOrgId) {
		// 有组织时按系统参数acnloccurenbale决定是否启用本位币勾稽，无组织时默认启用
		if (excuteOrgId > 0) {
			// The parameter is read for this organization, with false as the default.
			return SystemParamHelper.getBooleanParam("acnloccurenbale", excuteOrgId, false);
		} else {
			return true;
		}
	}

	@Override
	protected String getEntityName() {
		return "gl_acnotice";
	}
}
