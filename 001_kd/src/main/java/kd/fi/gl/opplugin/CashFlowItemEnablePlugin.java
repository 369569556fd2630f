package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CashFlowItemEnablePlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Only items flagged as exchange-rate items are checked. Each one must sit under a parent
		// that is itself one of the flagged items visible to its use org.
		e.getValidators().add(new AbstractValidator(){
			@Override
			// 汇率变动的现金流量项目只能被一个现金流量项目和它的下级勾选，其他现金流量项目不能被勾选。
			public void validate() {
				Map<Long,QFilter> baseDataFilterMap = new HashMap<>();
				for (ExtendedDataEntity entity : dataEntities) {
					DynamicObject dyo = entity.getDataEntity();
					long useorgId = dyo.getLong("useorg_id");
					boolean exchangeRate=dyo.getBoolean("isexchangerate");
					if(exchangeRate){
						QFilter qids = null;
						// The base-data filter is cached per use org, so it is built once for each
						// org in the batch.
						if(baseDataFilterMap.get(useorgId) == null){
							qids=BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem",useorgId);
							baseDataFilterMap.put(useorgId,qids);
						}else{
							qids = baseDataFilterMap.get(useorgId);
						}
						QFilter prefit = new QFilter("isexchangerate", "=", true);
						QFilter selfFilter = new QFilter("id", "!=", dyo.getPkValue());
						// The query excludes the entity being validated. If other flagged
						// items have already been saved, a new top-level flagged item is rejected
						// unless its parent is flagged too.
						List<Object> rids= QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem",new QFilter[]{qids,prefit,selfFilter},null,-1);
						// A missing parent reads as 0. Because 0 is not a key in the list, such an
						// item fails whenever any other flagged item exists.
						Object parentid= dyo.getLong("parent_id");
						if(!rids.isEmpty() && !rids.contains(parentid)) {
							addErrorMessage(entity, ResManager.loadKDString("汇率变动产生的现金流量只能被一个现金流量项目和它的下级勾选，其他现金流量项目不能被勾选。",
																			"CashFlowItemEnablePlugin_0", "fi-gl-opplugin",new Object[0]));
						}
					}
				}
			}
		});
	}

}
