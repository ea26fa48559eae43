package kd.taxc.tcvat.mservice.api.declare;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 增值税申报微服务接口
 */
public interface TaxDeclareService {
    /**
     * 获取当前纳税申报所要使用的模板类型
    * @param type
    * @param orgId
    * @param startDate
    * @param endDate
    * @param draftPurpose
    * @return java.util.Map<java.lang.String,java.lang.Object>
    */
    Map<String, Object> getTemplateType(String type, String orgId, String startDate, String endDate, String draftPurpose);

    /**
     * 根据组织获取截至当前日期的最近一个税款所属期
    * @param draftPurpose
    * @param orgId 组织ID
    * @return java.util.Map<java.lang.String,java.lang.Object>
    */
    Map<String, Object> getPreTaxPeriod(String draftPurpose, String orgId);

    /**
     * 按照报文分类及申报表id获取申报税种认定信息
     *
      * @param entityName
     * @param sbbid
     * @return
     */
    DynamicObject getPolicyConfirm(String entityName, Long sbbid);
}
