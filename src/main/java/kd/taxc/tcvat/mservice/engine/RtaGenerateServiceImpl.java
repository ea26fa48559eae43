/*
 * Creates a VAT_RTA comparison draft from a JSON DraftRequest. A distributed lock per org and
 * period serialises creation. The draft is a DeclareRequestModel for the TSD001 table model, sent
 * as JSON to MultiDeclareReportDataServiceHelper.create. The resulting TaxResult is then wrapped
 * in an EngineResponse whose data also carries org, period and an "Id" copy of the created id.
 */
package kd.taxc.tcvat.mservice.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.VatRtaDeclareReportServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.tcvat.mservice.api.RtaGenerateService;

public class RtaGenerateServiceImpl implements RtaGenerateService {

    private static final Log logger = LogFactory.getLog(RtaGenerateServiceImpl.class);

    @Override
    public String generate(String request) {
        EngineResponse response;
        // Any exception in the flow, including a JSON deserialization failure, becomes a failure
        // response with code "500" and the exception message.
        try {
            logger.info("RtaGenerateServiceImpl params:{}",request);
            DraftRequest requestVo = SerializationUtils.fromJsonString(request,DraftRequest.class);
            TaxResult<Map> result = this.doGenerate(requestVo);
            // null means the lock was not obtained within 60 s; it answers with code "500" and an
            // empty message.
            if(result == null){
                response = EngineResponse.failByMsgCode("","500");
                return SerializationUtils.toJsonString(response);
            }
            logger.info("RtaGenerateServiceImpl result:{},message:{}",result.isSuccess(), result.getMessage());
            if (!result.isSuccess()) {
                // A failed TaxResult keeps its own code rather than "500".
                response = EngineResponse.fail(result.getMessage(),result.getCode());
                return SerializationUtils.toJsonString(response);
            }
            // The data map must be non-null and mutable. For example, {id: 7} comes back with id
            // 7, Id 7, orgId, skssqq and skssqz.
            Map<String,Object> resultMap = result.getData();
            resultMap.put("orgId",requestVo.getOrgId());
            resultMap.put("skssqq",requestVo.getStartDate());
            resultMap.put("skssqz",requestVo.getEndDate());
            resultMap.put("Id",resultMap.get("id"));
            response = EngineResponse.success(ResManager.loadKDString("比对底稿任务生成成功", "RtaGenerateServiceImpl_0", "taxc-tcvat-mservice", new Object[0]),resultMap);

        }catch (Exception e){
            response = EngineResponse.failByMsgCode(e.getMessage(),"500");

        }

        return SerializationUtils.toJsonString(response);
    }

    private TaxResult<Map> doGenerate(DraftRequest requestVo) {
        TaxResult<Map> result = null;
        // The key joins orgId and the two Date values directly, with no separator, using string
        // concatenation.
        DLock lock = DLock.create("RtaGenerateService_BATCH_LOCK_" + requestVo.getOrgId() + requestVo.getStartDate() + requestVo.getEndDate());
        try {
            // 1 尝试加锁
            boolean success = lock.tryLock(60000L);
            if(success) {
                //业务实现
                result = this.saveDraftData(requestVo);
            }
        } catch (KDBizException exception) {
            // 业务异常时返回失败结果及其原因
            logger.error("RtaGenerateServiceImpl error", exception);
            // Business exceptions become a failed TaxResult with code "500". Other exceptions
            // reach generate's catch after the finally block has run.
            result = TaxResult.fail("500", exception.getMessage());
        } finally {
            // 3 解锁
            lock.unlock();
        }
        return result;
    }

    private TaxResult<Map> saveDraftData(DraftRequest requestVo) {
        String orgId = requestVo.getOrgId();
        Date startDate = requestVo.getStartDate();
        Date endDate = requestVo.getEndDate();
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // The model id is looked up from the TSD001 entry's model number.
        requestModel.setModelId(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSD001.getModel()));
        requestModel.setId(TaxDeclarePluginService.generateSBBId(null));
        requestModel.setBillNo(getBillNo(orgId, startDate, endDate));
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType("VAT_RTA");
        requestModel.setSkssqq(DateUtils.format(startDate));
        requestModel.setSkssqz(DateUtils.format(endDate));
        //纳税人类型
        HashMap<String, Object> extendMap = new HashMap<>(1);
        // The taxpayer type is fixed to "zzsybnsr" for every organisation.
        extendMap.put("taxPayerType","zzsybnsr");
        requestModel.setExtendParams(extendMap);
        return MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));
    }

    /**
     * Builds the bill number from a new VatRtaDeclareReportServiceImpl instance, with the period,
     * org and an empty parameter map.
     */
    private static String getBillNo(String orgid, Date startDate, Date endDate) {
        VatRtaDeclareReportServiceImpl declareReportService = new VatRtaDeclareReportServiceImpl();
        return declareReportService.getBillNumber(startDate, endDate, orgid, new HashMap<>());

    }
}
