/*
 * Helper routines for end-of-period voucher generation. The existence checks tell whether a period
 * still holds unposted vouchers or status-A vouchers, and the setters fill a VoucherEntryInfo and
 * build a grouping key from common assist values. The methods are static and share no state, and
 * each query helper runs its own database lookup. setMunit reads the entry's original amount,
 * currency and quantity, so those must already be set, as setVoucherEntryInfo does.
 */
package kd.fi.gl.finalprocessing.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.util.CommonAssistUtil;

public class GenVchUtil {
	/**
	 * 是否存在未过账凭证
	 */
	public static boolean existsNonPostVoucher(long orgId, long bookTypeId, long periodId) {
		// Matches unposted vouchers of the org, book type and period, leaving out those with
		// status D.
		QFilterBuilder qFilterBuilder = QFilterBuilder.create("org", "=", orgId)
				.addEqual("booktype", bookTypeId)
				.addEqual("period", periodId)
				.addEqual("ispost", false)
				.add("billstatus", "!=", "D");
		return VoucherQueryUtils.exists(qFilterBuilder.toArray(new QFilter[0]));
	}

	/**
	 * 凭证关系表里是否有相关临时凭证
	 */
	public static boolean existsRelationTempVoucher(VoucherRelationTypeEnum relationType, long schemeId, long periodId) {
		QFilterBuilder relationFilterBuilder = QFilterBuilder.create("type", "=", relationType.getValue())
				.addEqual("srcentity", schemeId)
				.addEqual("period", periodId);
		// Each relation row of this type from the scheme in the period points at a generated
		// voucher through targentity.
		List<Long> targetVoucherIds = QueryServiceHelper.query("gl_voucherrelation", "targentity",
				relationFilterBuilder.toArray(new QFilter[0])).stream()
				.map((row)->row.getLong("targentity")).collect(Collectors.toList());
		// With no related vouchers the voucher table is never queried, which also avoids an empty
		// in filter.
		if(targetVoucherIds.isEmpty()) {
			return false;
		}else {
			QFilterBuilder existsFilterBuilder= QFilterBuilder.create("id", "in", targetVoucherIds).addEqual("billstatus","A");
			return QueryServiceHelper.exists("gl_voucher", existsFilterBuilder.toArray(new QFilter[0]));
		}
	}

	/**
	 * @return 存在未提交的期末调汇凭证时返回错误信息，否则为null
	 */
	public static String checkHasTempVch(DynamicObject db, AccountBookInfo accountBookInfo, Long specifiedPeriodId) {
		String errMessage = null;
		// Resolves the period from the book using the caller's specified period; the id is
		// unboxed, so it must not be null.
		Long periodId = accountBookInfo.getCurPeriodId(specifiedPeriodId.longValue());
		Long booktypeId = accountBookInfo.getBookTypeId();
		Long orgId = db.getDynamicObject("org").getLong("id");
		QFilter tempStatus = new QFilter("billstatus", "=", "A");
		QFilter enableStatus = new QFilter("billstatus", "!=", "D");
		QFilter enableVouCher = new QFilter("sourcetype", "=", "2");
		// Only vouchers with status A and source type 2, in the book's org, book type and period,
		// count here.
		if(Voucher.exists(new long[]{orgId}, booktypeId, periodId, new QFilter[]{tempStatus, enableStatus, enableVouCher})) {
			errMessage = String.format(ResManager.loadKDString("%s存在未提交的期末调汇凭证。", "GenVchUtil_1", "fi-gl-opplugin", new Object[0]), db.getDynamicObject("org").getString("name"));
		}
		return errMessage;
	}

	/**
	 * 计量单位
	 */
	public static void setMunit(VoucherEntryInfo preEntry, long measureunitId) {
		// A zero unit id leaves both unit and price untouched.
		if(measureunitId!=0l) {
			preEntry.setUnit(measureunitId);
			//计算单价=原币/数量(按币种单价精度)
			BigDecimal org = preEntry.getOriAmt();
			Long curId = preEntry.getCurency();
			BigDecimal price=BigDecimal.ZERO;
			//币种精度
			DynamicObject curDyn = QueryServiceHelper.queryOne("bd_currency", "priceprecision", new QFilter("id", "=", curId).toArray());
			// Falls back to 10 decimals when no currency row is found.
			int pricePrecision=10;
			if(curDyn!=null) {
				pricePrecision = curDyn.getInt("priceprecision");
			}
			BigDecimal qty = preEntry.getQty();
			// Zero quantity keeps the price at zero instead of dividing. Example: amount -100,
			// quantity 3 and precision 2 give -33.33, which is stored as 33.33 after abs.
			if(BigDecimal.ZERO.compareTo(qty)!=0) {
				price=org.divide(qty, pricePrecision, RoundingMode.HALF_UP);
			}
			if(BigDecimal.ZERO.compareTo(price)!=0) {
				price=price.abs();
			}
			preEntry.setPrice(price);
		}
	}

	public static void setVoucherEntryInfo(VoucherEntryInfo preEntry, String dc, BigDecimal locDr, BigDecimal locCr,
			BigDecimal oriDr, BigDecimal oriCr, BigDecimal qty) {
		preEntry.setEntryDC(dc);
		preEntry.setLocAmt(locDr, locCr);
		preEntry.setOriAmt(oriDr, oriCr);
		preEntry.setQty(qty);
	}

	/**
	 * 辅助项Key
	 * [comassistnumber1_comassistnumber2_....]
	 */
	public static String getComAssistKey(Map<String, Long> comAssistMap){
		StringBuilder comAssistKey = new StringBuilder();
		// Looks up fields numbered 1 to size, so the map must hold exactly those keys; values 10
		// and 20 yield 10_20.
		for (int i=0;i<comAssistMap.size();i++){
			comAssistKey.append(comAssistMap.get(CommonAssistUtil.getComassistField(i+1)).longValue()).append("_");
		}
		// Drops the trailing separator; an empty map returns an empty string.
		return comAssistKey.length()>0? comAssistKey.delete(comAssistKey.length()-1,comAssistKey.length()).toString():comAssistKey.toString();
	}
}
