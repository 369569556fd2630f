/*
 * Checks the common-assist dimension values on voucher entries or rows: each required dimension
 * must hold a non-zero id, and a chosen value must not be a non-leaf parent or disabled. Each
 * public check has two overloads. The VchEntryWrapper one reads the id through GLField.id_ of the
 * assist key, and the VoucherRowWrapper one reads it from the row by the plain key. Checks stop at
 * the first failing assist and return its localized message. Parent and disabled id sets come from
 * the shared FlexValueDataGetter, queried per value source with a cache key chosen here.
 */
package kd.fi.gl.voucher.validate.service;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.validate.flex.FlexValueDataGetter;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public class ComAssistValidateService {

	/**
	 * A single static getter is used by every parent and disabled lookup in this class.
	 */
	private static final FlexValueDataGetter assistDataGetter = new FlexValueDataGetter();

	private static final String ISLEAF = "isleaf";
	private static final String ENABLE = "enable";
	

	/**
	 * Returns a message only for the first required assist, in getCommonAssists order, whose id on
	 * the entry is 0. An empty Optional means every required assist is filled.
	 */
	public static Optional<String> validateMustInput(ComAssistTable table, VchEntryWrapper vchEntryWrapper) {
		
		return table.getCommonAssists().stream()
			.filter(commonAssist -> commonAssist.isRequired && vchEntryWrapper.getLong(GLField.id_(commonAssist.key)) == 0)
			.findFirst()
			.map(commonAssist -> String.format(ResManager.loadKDString("公共维度：%s 未填写", "ComAssistValidator_0", GLApp.instance.oppluginModule()), commonAssist.name));
	}

	/**
	 * Same rule as the entry overload, but the row holds the id under the plain assist key rather
	 * than under GLField.id_ of it.
	 */
	public static Optional<String> validateMustInput(ComAssistTable table, VoucherRowWrapper vchRowWrapper) {
		
		return table.getCommonAssists().stream()
			.filter(commonAssist -> commonAssist.isRequired && vchRowWrapper.getRow().getLong(commonAssist.key) == 0)
			.findFirst()
			.map(commonAssist -> String.format(ResManager.loadKDString("公共维度：%s 未填写", "ComAssistValidator_0", GLApp.instance.oppluginModule()), commonAssist.name));
	}

	/**
	 * Stops at the first assist that fails, so later assists are not checked and the caller gets
	 * at most one message.
	 */
	public static Optional<String> validateAvaiable(ComAssistTable table, VchEntryWrapper vchEntryWrapper) {
		
		for (CommonAssist commonAssist : table.getCommonAssists()) {
			Optional<String> resultBuf;
			if ((resultBuf = singleValidateAvaiable(commonAssist, vchEntryWrapper.getLong(GLField.id_(commonAssist.key)))).isPresent()) {
				return resultBuf;
			}
		}
		return Optional.empty();
	}
	
	public static Optional<String> validateAvaiable(ComAssistTable table, VoucherRowWrapper vchRowWrapper) {
		
		for (CommonAssist commonAssist : table.getCommonAssists()) {
			Optional<String> resultBuf;
			if ((resultBuf = singleValidateAvaiable(commonAssist, vchRowWrapper.getRow().getLong(commonAssist.key))).isPresent()) {
				return resultBuf;
			}
		}
		return Optional.empty();
	}

	/**
	 * The leaf check runs only for assists flagged isBalanced and comes first, so a value that is
	 * both a parent and disabled is reported as not a detail value.
	 */
	private static Optional<String> singleValidateAvaiable(CommonAssist commonAssist, Long pkId) {
		
		//是否明细 是否被禁用
		if(commonAssist.isBalanced && getParentDataSet(commonAssist).contains(pkId)) {
			return Optional.of(String.format(ResManager.loadKDString("公共维度值%s不是明细值。", "ComAssistValidateService_0", GLApp.instance.oppluginModule()), commonAssist.name));
		}
		if(getDisabledDataSet(commonAssist).contains(pkId)) {
			return Optional.of(String.format(ResManager.loadKDString("公共维度值%s已被禁用。", "ComAssistValidateService_1", GLApp.instance.oppluginModule()), commonAssist.name));
		}
		return Optional.empty();
	}

	private static Set<Long> getParentDataSet(CommonAssist commonAssist) {
		
		Set<Long> parentDataSet;
		QFBuilder qfBuilder = new QFBuilder();
		switch (commonAssist.valueSource) {
		case "bos_org":
		case "bos_adminorg":
			// Both org sources read bos_org_structure and differ only in the treetype filter. The
			// source bos_org gives the cache key "bos_org-15", and bos_adminorg gives
			// "bos_org-01".
			String orgFuncId = "bos_org".equals(commonAssist.valueSource)? "15":"01";
			String parentDataCacheKey = String.join("-", "bos_org",orgFuncId);
			qfBuilder.add("view.treetype", QCP.equals, orgFuncId);
			qfBuilder.add(ISLEAF, QCP.equals, false);
			parentDataSet = assistDataGetter.getParentDataSet(parentDataCacheKey, qfBuilder, "bos_org_structure", "org.id");
			break;
		default:
			// Assistant data is filtered by its group, and the group's string form is the cache
			// key, so each group is looked up separately.
			if (commonAssist.isAssistantSource()) {
				qfBuilder.add("group", QCP.equals, commonAssist.assistType).add(ISLEAF, QCP.equals, false);
				parentDataSet = assistDataGetter.getParentDataSet(commonAssist.assistType.toString(), qfBuilder, "bos_assistantdata_detail", "id");
			} else if (getAllEntityPropKeys(commonAssist.valueSource).contains(ISLEAF)) {
				qfBuilder.add(ISLEAF, QCP.equals, false);
				parentDataSet = assistDataGetter.getParentDataSet(commonAssist.valueSource, qfBuilder, commonAssist.valueSource, "id");
			} else {
				// Entities without an isleaf field have no parents to exclude, so every value
				// passes the leaf check.
				parentDataSet = Collections.emptySet();
			}
			break;
		}
		return parentDataSet;
	}

	private static Set<Long> getDisabledDataSet(CommonAssist commonAssist) {
		
		Set<Long> disableDataSet;
		QFBuilder qfBuilder = new QFBuilder();
		switch (commonAssist.valueSource) {
		case  "bos_org":
			disableDataSet = assistDataGetter.getDisableDataSet("bos_org", 
					new QFBuilder(ENABLE, QCP.equals, false), "bos_org", "id");
			break;
		case "bos_adminorg":
			// Admin orgs count as disabled when frozen in the structure with view 1, not by the
			// enable flag used for bos_org.
			disableDataSet = assistDataGetter.getDisableDataSet("bos_org_structure", 
					new QFBuilder("isfreeze", QCP.equals, true).and("view", QCP.equals, 1L), "bos_org_structure", "org.id");
			break;
		default:
			if (commonAssist.isAssistantSource()) {
				qfBuilder.add("group", QCP.equals, commonAssist.assistType).add(ENABLE, QCP.equals, false);
				disableDataSet = assistDataGetter.getDisableDataSet(commonAssist.assistType.toString(), qfBuilder, "bos_assistantdata_detail", "id");
			} else if (getAllEntityPropKeys(commonAssist.valueSource).contains(ENABLE)) {
				disableDataSet = assistDataGetter.getDisableDataSet(commonAssist.valueSource, 
						new QFBuilder(ENABLE, QCP.equals, false), commonAssist.valueSource, "id");
			} else {
				// Without an enable field, no value of this entity is treated as disabled.
				disableDataSet = Collections.emptySet();
			}
			break;
		}
		return disableDataSet;
	}

    /**
     * Field keys are cached per thread under "allEntityPropKeys#" plus the entity id, so repeated
     * checks in one thread read the metadata once.
     */
    private static Set<String> getAllEntityPropKeys(String entityId) {
        return (Set<String>) ThreadCache.get("allEntityPropKeys#" + entityId, () ->
                EntityMetadataCache.getDataEntityType(entityId).getAllFields().keySet());
    }
}
