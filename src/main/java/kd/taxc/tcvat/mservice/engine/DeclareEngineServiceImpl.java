/*
 * Generates VAT declaration reports for a request and returns an EngineResponse as JSON. generate
 * checks the zero-declaration permission and resolves the tax period, using the previous period
 * when both dates are absent. It then checks the taxpayer type and generates the fill bill. Next
 * it calls createSBB for the requesting organization or, for type "zzsybnsr_yz_zjg", for each
 * eligible organization in its group: level-2 organizations go through generate recursively, and
 * level-1 reports are created last. createSBB holds a distributed reentrant lock keyed by
 * organization, period and template type while it checks for an existing report and asks the
 * report service to recalculate.
 */
package kd.taxc.tcvat.mservice.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareReportService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareReportServiceImpl;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.mservice.api.EngineService;

/**
 * 纳税申报任务生成服务
 */
public class DeclareEngineServiceImpl implements EngineService {

    private static final Log LOGGER = LogFactory.getLog(DeclareEngineServiceImpl.class);
    /**
     * Report service that createSBB calls last, with the serialized request model, to build the
     * report.
     */
    private final TaxDeclareReportService declareReportService = new TaxDeclareReportServiceImpl();
    private final TaxDeclareHelper taxDeclareHelper = new TaxDeclareHelper();


    @Override
    public String generate(String request) {
        DeclareRequest engineRequest = SerializationUtils.fromJsonString(request, DeclareRequest.class);
        Map<String, Object> paramMap = new HashMap<>();
        // Starts as a failure coded "500" that already carries the success text; paramMap is its
        // data, so the period stored below shows up in this response object.
        EngineResponse engineResponse = new EngineResponse(false, paramMap, ResManager.loadKDString("增值税申报任务生成成功。", "DeclareEngineServiceImpl_5", "taxc-tcvat-mservice", new Object[0]), "500");
        try {
            //判断是否是零申报许可组织,并校验
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(engineRequest.getOrgId()));
            EngineResponse verifyRes = TaxDeclareHelper.verifyZeroDeclareLicenseOrg(zerodeclare, true, engineRequest.getOrgId());
            if (!verifyRes.getSuccess()) {
                engineResponse.setMessage(verifyRes.getMessage());
                return SerializationUtils.toJsonString(engineResponse);
            }
            Date startDate;
            Date endDate;
            // Both dates null means the previous period is derived from the execute time; exactly
            // one null gives the "period must not be empty" failure; both present are used as
            // given.
            if (Objects.isNull(engineRequest.getStartDate()) && Objects.isNull(engineRequest.getEndDate())) {
                // 获取上期申报期间
                Map<String, Date> initDateMap = PeriodService.preTaxPeriod(engineRequest.getOrgId(), engineRequest.getExecuteTime());
                startDate = initDateMap.get("startDate");
                endDate = initDateMap.get("endDate");
            } else {
                startDate = engineRequest.getStartDate();
                endDate = engineRequest.getEndDate();
                if (null == startDate || null == endDate) {
                    engineResponse.setMessage(ResManager.loadKDString("申报属期不能为空。", "DeclareEngineServiceImpl_1", "taxc-tcvat-mservice", new Object[0]));
                    return SerializationUtils.toJsonString(engineResponse);
                }
            }

            paramMap.put("skssqq", startDate);
            paramMap.put("skssqz", endDate);

            Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(engineRequest.getOrgId(), startDate, endDate);
            String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
            LOGGER.info("DeclareTaxPayerTypeMap" + SerializationUtils.toJsonString(taxPayerTypeMap));

            // The whole taxpayer-type map, not just the type string, goes to verification together
            // with the zero-declaration flag.
            EngineResponse verifyResult = TaxDeclareHelper.verifyDeclareTaxpayerType(taxPayerTypeMap, zerodeclare, engineRequest.getOrgId(), startDate, endDate);
            if (!verifyResult.getSuccess()) {
                engineResponse.setMessage(verifyResult.getMessage());
                return SerializationUtils.toJsonString(engineResponse);
            }
            //生成申报表填充单
            TaxResult<Map> generateResult = TaxDeclareHelper.generateTaxFillBill(Long.valueOf(engineRequest.getOrgId()), startDate, endDate, null);
            LOGGER.info("download status" + generateResult.getMessage());

            // Zero-declaration organizations skip the group handling and get a single report
            // created in zero-declaration mode.
            if (zerodeclare) {
                engineResponse = createSBB(engineRequest.getOrgId(), engineResponse, startDate, endDate, taxpayertype, true);
                return SerializationUtils.toJsonString(engineResponse);
            }
            if ("zzsybnsr_yz_zjg".equals(taxpayertype)) {
                // For the "zzsybnsr_yz_zjg" type, the organization's group members are looked up
                // as of the period start.
                DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", engineRequest.getOrgId(), DateUtils.format(startDate));
                List<String> zjgOrgid = new ArrayList<>(10);
				List<Long> colOrgs = collection.stream().map(org -> org.getLong("orgid")).collect(Collectors.toList());
				// Zero-declaration parameters for all group members are fetched in one batch keyed
				// by Long id, which is why the orgid string is parsed before each lookup.
				Map<Long, Object> appParameterBatch = SystemParamUtil.getAppParameterBatch("tcvat", "zerodeclare", colOrgs);
                for (DynamicObject planObj : collection) {
                    String orgid = planObj.getString("orgid");
					Object isZeroDeclare = appParameterBatch.get(Long.parseLong(orgid));
                    // 一级组织最后生成申报表，二级组织递归生成
                    if ("1".equals(planObj.getString("levelname")) && (planObj.getBoolean("issuesbb") || Boolean.TRUE.equals(isZeroDeclare))) {
                        zjgOrgid.add(orgid);
                    } else if ("2".equals(planObj.getString("levelname")) && (planObj.getBoolean("issuesbb") || Boolean.TRUE.equals(isZeroDeclare))) {
                        // Each qualifying level-2 member runs through generate with a cloned
                        // request carrying its own id and the original dates, so absent dates are
                        // derived again for it; each result replaces engineResponse.
                        DeclareRequest clone = engineRequest.clone();
                        clone.setOrgId(orgid);
                        String generate = this.generate(SerializationUtils.toJsonString(clone));
                        engineResponse = SerializationUtils.fromJsonString(generate, EngineResponse.class);
                    }
                }
                // Level-1 reports come after all level-2 runs, always with zero-declaration off,
                // and each call reuses and overwrites the same response, so the final response
                // reflects the last step.
                for (String orgid : zjgOrgid) {
                    engineResponse = createSBB(orgid, engineResponse, startDate, endDate, taxpayertype, false);
                }
            } else {
                engineResponse = createSBB(engineRequest.getOrgId(), engineResponse, startDate, endDate, taxpayertype, false);
            }
        } catch (Exception e) {
            // This also catches the KDBizException that createSBB throws when no template is
            // found, turning its message into the failure message.
            engineResponse.setSuccess(false);
            engineResponse.setMessage(e.getMessage());
        }
        return SerializationUtils.toJsonString(engineResponse);
    }

    /**
     * 创建申报表
     *
     * @param orgid        组织ID
     * @param engineResponse
     * @param startDate    属期起
     * @param endDate      属期止
     * @param taxpayertype 纳税人类型
     * @param zerodeclare  是否零申报
     * @return
     */
    private EngineResponse createSBB(String orgid, EngineResponse engineResponse, Date startDate, Date endDate, String taxpayertype, boolean zerodeclare) {
        // Template information is looked up for purpose "nssb"; a non-null "orgmsg" means the
        // organization cannot be declared, and the method returns with that message before taking
        // any lock.
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("declare", orgid, DateUtils.format(startDate), DateUtils.format(endDate), "nssb");
        LOGGER.info("DeclareCache" + SerializationUtils.toJsonString(cache));
        if (null != cache.get("orgmsg")) {
            engineResponse.setMessage((String) cache.get("orgmsg"));
            return engineResponse;
        }
        String templateType = (String) cache.get("templatetype");
        // The key has the form zzscreatelock-<org>-<start>-<end>-<templateType> and uses the
        // template type from the lookup, before the zero-declaration override below.
        String lockKey = String.format("zzscreatelock-%s-%s-%s-%s", orgid, DateUtils.format(startDate), DateUtils.format(endDate), templateType);
        DLock reentrant = DLock.createReentrant(lockKey, "kd.taxc.tcvat.mservice.engine.DeclareEngineServiceImpl.createSBB");
        reentrant.fastMode();
        boolean locked = reentrant.tryLock(1000);
        // If the lock is not acquired, the method returns a message without unlocking, since it
        // never held the lock.
        if (!locked) {
            engineResponse.setMessage(ResManager.loadKDString("已有任务在创建并生成此申报表。", "DeclareEngineServiceImpl_4", "taxc-tcvat-mservice", new Object[0]));
            return engineResponse;
        }
        try {
            //校验该组织是否已经存在申报表
            QFilter filterList = new QFilter("org", "=", Long.valueOf(orgid)).and(new QFilter("skssqq", "=", DateUtils.trunc(startDate))).and(new QFilter("skssqz", "=", DateUtils.trunc(endDate))).and(new QFilter("type", "in", Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg")));
            DynamicObjectCollection allDeclare = QueryServiceHelper.query("tcvat_zzs_declare_list", "type,skssqq,skssqz", new QFilter[]{filterList});
            //校验小规模纳税人转一般纳税人后的重复申报
            taxDeclareHelper.checkXgmnsrChangeToYbnsrDeclareRepeat(orgid, startDate, templateType, allDeclare);
            if (allDeclare.size() > 0) {
                String orgName = OrgUtils.getOrgNameById(orgid);
                // The message names the type of the first report found, mapped to its display text
                // through TemplateTypeConstant.
                String declareType = TemplateTypeConstant.getMap().get(allDeclare.get(0).getString("type"));
                LOGGER.info("DeclareEngineResponse" + SerializationUtils.toJsonString(engineResponse));
                engineResponse.setMessage(String.format(ResManager.loadKDString("组织%1$s已存在属期为%2$s至%3$s的%4$s申报表，无需生成。", "DeclareEngineServiceImpl_0", "taxc-tcvat-mservice", new Object[0]), orgName, DateUtils.format(startDate), DateUtils.format(endDate), declareType));
                return engineResponse;
            }
            // In zero-declaration mode every template other than "zzsxgmnsr" becomes "zzsybnsr";
            // for example "zzsybnsr_ybhz" turns into "zzsybnsr", while "zzsxgmnsr" stays as it is.
            if (zerodeclare && !"zzsxgmnsr".equals(cache.get("templatetype"))) {
                templateType = "zzsybnsr";
            }
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.valueOf(orgid));
            requestModel.setSkssqq(DateUtils.format(startDate));
            requestModel.setSkssqz(DateUtils.format(endDate));
            Map<String, String> bizParams = new HashMap<>(16);
            bizParams.put("taxPayerType", taxpayertype);
            DynamicObject zlb = YbnsrService.queryYbnsr(orgid, templateType, DateUtils.format(startDate), DateUtils.format(endDate), 0, null);
            // "zlbid" is the id of the record found by this lookup, or "0" when none is found.
            bizParams.put("zlbid", null == zlb ? "0" : zlb.getString("id"));
            bizParams.put("registerType", TaxDeclareHelper.getTaxRegisterType(orgid));
            // A second lookup, with an empty map, adds "cache_sbbid" only when a matching record
            // exists.
            DynamicObject declare = YbnsrService.queryYbnsr(orgid, templateType, DateUtils.format(startDate), DateUtils.format(endDate), Collections.emptyMap());
            if (declare != null) {
                bizParams.put("cache_sbbid", declare.getString("id"));
            }
            Map<String, Object> extendParamMap = new HashMap<>();
            // The zero-declaration flag is passed as "1" or "0" both in the extended parameters
            // and in the business parameters.
            extendParamMap.put("zerodeclare", zerodeclare ? "1" : "0");
            requestModel.setExtendParams(extendParamMap);
            bizParams.put("zerodeclare", zerodeclare ? "1" : "0");
            // The bill number is built from the organization, the period and the final template
            // type, after any zero-declaration override.
            String billNo = DeclareUtils.getBillNo(orgid, startDate, endDate, templateType);
            requestModel.setBillNo(billNo);
            requestModel.setBusinessMap(bizParams);
            requestModel.setTemplateType(templateType);
            Long templateId = DeclareServiceHelper.getTemplateId(requestModel);
            // A missing template ends the run with a KDBizException; the finally block still
            // releases the lock.
            if (null == templateId) {
                throw new KDBizException(ResManager.loadKDString("模板未找到，申报表生成失败。", "DeclareEngineServiceImpl_6", "taxc-tcvat-mservice", new Object[0]));
            }
            DynamicObject templateObjectById = TemplateUtils.getTemplateObjectById(templateId.toString());
            // The template number is an empty string when no template object is found for the id.
            requestModel.setTemplateNumber(null != templateObjectById ? templateObjectById.getString("number") : "");
            requestModel.setTemplateId(templateId);
            requestModel.setRefresh(true);
            this.declareReportService.recalDeclare(SerializationUtils.toJsonString(requestModel));
            // Success is set only after recalDeclare returns without an exception.
            engineResponse.setSuccess(true);
        } finally {
            reentrant.unlock();
        }
        return engineResponse;
    }

}
