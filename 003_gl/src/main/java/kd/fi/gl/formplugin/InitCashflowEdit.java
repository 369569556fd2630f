/*
 * Checks each imported cash flow initial row before the import goes ahead. The org, booktype and
 * cfitem entries must all be present, or the row is rejected. When a year amount is given, the org
 * number and the book type number are each turned into ids. Those two ids together locate the
 * account book, and the amount is rejected if it carries more decimal places than the book's base
 * currency precision.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;

public class InitCashflowEdit extends AbstractComAssistBillPlugin implements IBillWebApiPlugin
{
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e)
	{
		// The org, booktype and cfitem values arrive as nested maps, and only their "number" entry
		// is read here.
		Map<String, Object> data = e.getSourceData();
		Map<String, String> orgMap = (Map) data.get("org");
		if (orgMap == null)
		{
			throw new KDBizException(ResManager.loadKDString("导入核算组织。", "InitCashflowEdit_0", "fi-gl-formplugin", new Object[0]));
		}
		Map<String, String> bookTypeMap = (Map) data.get("booktype");
		if (bookTypeMap == null)
		{
			throw new KDBizException(ResManager.loadKDString("导入账簿类型。", "InitCashflowEdit_1", "fi-gl-formplugin", new Object[0]));
		}
		Map<String, String> cfitemMap = (Map) data.get("cfitem");
		if (cfitemMap == null)
		{
			throw new KDBizException(ResManager.loadKDString("导入现金流量项目。", "InitCashflowEdit_3", "fi-gl-formplugin", new Object[0]));
		}
		// A row without yearamount skips every lookup below, so missing organisations or books go
		// unreported for it.
		String yearAmount = (String) data.get("yearamount");
		if (yearAmount != null)
		{
			QFilter orgFilter = new QFilter("number", "=", orgMap.get("number"));
			DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{orgFilter});
			if (orgDyn == null)
			{
				throw new KDBizException(ResManager.loadKDString("核算组织不存在，请检查数据。", "InitCashflowEdit_4", "fi-gl-formplugin", new Object[0]));
			}
			Long orgId = orgDyn.getLong("id");

			QFilter bookTypeFilter = new QFilter("number", "=", bookTypeMap.get("number"));
			DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{bookTypeFilter});
			if (bookTypeDyn == null)
			{
				throw new KDBizException(ResManager.loadKDString("账簿类型不存在，请检查数据。", "InitCashflowEdit_5", "fi-gl-formplugin", new Object[0]));
			}
			Long bookTypeId = bookTypeDyn.getLong("id");

			// The account book is found by the org id and the book type id together, so both
			// earlier lookups must succeed first.
			QFilter orgIdFilter = new QFilter("org", "=", orgId);
			QFilter bookTypeIdFilter = new QFilter("bookstype", "=", bookTypeId);
			// The alias makes the base currency precision readable as "amtprecision" on the
			// result.
			DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook",
					"basecurrency.amtprecision amtprecision", new QFilter[]{orgIdFilter, bookTypeIdFilter});
			if (accountBookDyn == null)
			{
				throw new KDBizException(ResManager.loadKDString("账簿不存在，请检查数据。", "InitCashflowEdit_6", "fi-gl-formplugin", new Object[0]));
			}
			int amtprecision = accountBookDyn.getInt("amtprecision");
			// Non-numeric text makes this constructor throw NumberFormatException instead of the
			// message below.
			BigDecimal amount = new BigDecimal(yearAmount);
			// Scale counts written decimals, trailing zeros included. With precision 2, "12.34"
			// passes, while "12.345" and "12.300" are both rejected.
			if (amount.scale() > amtprecision)
			{
				throw new KDBizException(ResManager.loadKDString("金额精度超出本位币精度，请检查数据。", "InitCashflowEdit_7", "fi-gl-formplugin", new Object[0]));
			}
		}
	}
}
