/*
 * Adapts string parameter maps to TaxDeclareHelper calls that generate and read the VAT fill bill;
 * a missing "orgid" becomes 0, and dates are parsed from "startdate" and "enddate".
 */
package kd.taxc.tcvat.mservice.declare;

import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * 申报底稿计算服务
 */
public class TcvatSbbCalculateService {

	/**
	 * 生成增值税申报表填充单
	 */
	public TaxResult<Map> generateTaxFillBill(Map<String, String> params) {
		return TaxDeclareHelper.generateTaxFillBill(Long.valueOf(params.getOrDefault("orgid", "0")),
				DateUtils.stringToDate2(params.get("startdate")), DateUtils.stringToDate2(params.get("enddate")),
				null);

	}

	/**
	 * 获取增值税申报表填充单的数据
	 */
	public Map<String, String> querysjyt(Map<String, String> params) {
		// querysjyt is an instance method, so a new helper is created on each call.
		return new TaxDeclareHelper().querysjyt(Long.valueOf(params.getOrDefault("orgid", "0")),
				DateUtils.stringToDate2(params.get("startdate")), DateUtils.stringToDate2(params.get("enddate")));
	}

}
