/*
 * Saves entity objects directly through the ORM data manager instead of the operation pipeline.
 * executeOperate first checks that the bill type has a table alias. It then assigns fresh primary
 * keys from the sequence on the objects' database route and saves the whole array.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.operation.EntityOperateService;

/**
 * 直接调用dataManager.save保存数据，不走操作服务。
 */
public class Persistence extends EntityOperateService {

	@Override
	protected void executeOperate(DynamicObject[] objs) {
		// 表单未定义单据头对应的表时抛出异常
		BillEntityType et = (BillEntityType) getBillEntityType();
		if (!checkOperation(et))
			return;
		// 重新生成主键
		DynamicObjectType dt = objs[0].getDynamicObjectType();
		DBRoute rt = new DBRoute(dt.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		// Keys are assigned before the save, so the saved rows get new ids.
		seqReader.autoSetPrimaryKey(objs, dt);

		// 使用dataManager不走OP设计器
		IDataManager dataManager = DataManagerUtils.getDataManager(dt);
		dataManager.save(objs);
	}

	/**
	 * Returns true or throws: a blank alias raises a KDException naming the bill's display name.
	 */
	private boolean checkOperation(BillEntityType et) {
		String tableName = et.getAlias();
		if (StringUtils.isBlank(tableName)) {
			throw new KDException(BosErrorCode.variableNotValid, new Object[] { "tableName", String.format(
					ResManager.loadKDString("表单%s未定义单据头对应的表，无法进行状态转换。请在BOS设计器中定义表名称。", "Persistence_0",
							"fi-gl-mservice", new Object[0]),
					et.getDisplayName()) });
		}
		return true;
	}
}
