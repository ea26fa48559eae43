/*
 * Turns a JSON draft request into a VAT draft-generation run and always answers with a serialized
 * EngineResponse. It first rejects organisations whose declare-fill setting is "1", then works out
 * the tax period and taxpayer type. Under a distributed lock keyed by org, period and taxpayer
 * type, it runs the license, verification, zero-declaration, taxpayer-type, template and
 * duplicate-draft checks in that order. Only when all of them pass does it hand an engine model to
 * a handler chosen by taxpayer type. The first failing check ends the call with success false and
 * that check's message.
 */
package kd.taxc.tcvat.mservice.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.mservice.api.EngineService;

public class DraftEngineServiceImpl implements EngineService {



	private static final Log LOGGER = LogFactory.getLog(DraftEngineServiceImpl.class);
	/**
	 * One instance per service object, used only for the duplicate-draft check.
	 */
	private final TcvatDraftService draftService = new TcvatDraftService();

	@Override
	public String generate(String request) {
		EngineResponse engineResponse;
		DraftRequest engineRequest = SerializationUtils.fromJsonString(request, DraftRequest.class);
		Map<String, Object> paramMap = new HashMap<>();
		// The response starts as a failure, so every early return below reports success false.
		// paramMap is handed over here while still empty; the period dates are put into it further
		// down.
		engineResponse = new EngineResponse(false, paramMap,null,null);
		//校验该组织是否为预填组织
		String declareFillMethod = TaxDeclareHelper.getDeclareFillMethod(Long.valueOf(engineRequest.getOrgId()));
		// This return happens before the lock is created, so nothing needs unlocking on this path.
		if("1".equals(declareFillMethod)){
			engineResponse.setMessage(ResManager.loadKDString("当前组织系统参数“申报填报方式”设置为“税局预填”，不用生成申报底稿，若需要生成底稿，请修改参数值为“按规则填报”。","DraftEngineServiceImpl_0","taxc-tcvat-mservice", new Object[0]));
			return SerializationUtils.toJsonString(engineResponse);
		}
		Map<String, Date> initDateMap = PeriodService.preTaxPeriod(engineRequest.getOrgId(), engineRequest.getExecuteTime());
		Date startDate = initDateMap.get("startDate");
		Date endDate = initDateMap.get("endDate");
		// The adjusted endDate, not the raw one from the period service, is the value used for the
		// params, the lock key, the template lookup and the engine model.
		endDate = DateUtils.getLastDateOfMonth2(endDate);
		paramMap.put("skssqq",startDate);
		paramMap.put("skssqz",endDate);
		//校验登记注册类型
		//返回的taxpayertype为对应的流程key
		Map<String, Object> draftTaxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(engineRequest.getOrgId(), startDate, endDate);
		// taxpayertype is used as the lock key suffix, the draft type suffix and the handler key.
		// It is dereferenced at the type check inside the try, so the lookup must return a
		// non-null value.
		String taxpayertype = (String) draftTaxPayerTypeMap.get("taxpayertype");
		LOGGER.info("draftTaxPayerTypeMap"+SerializationUtils.toJsonString(draftTaxPayerTypeMap));

		//生成底稿任务 加分布式锁
		DLock reentrant = createReentrantLock(engineRequest, startDate, endDate, taxpayertype);
		// A second request for the same org, period and type that cannot get the lock within the
		// wait gets the "already in progress" message instead of running.
		boolean zzsdraftcreatelock = reentrant.tryLock(1000);
		if(!zzsdraftcreatelock){
			engineResponse.setMessage(ResManager.loadKDString("已有任务在创建或者生成此底稿。", "DraftEngineServiceImpl_3","taxc-tcvat-mservice", new Object[0]));
			return SerializationUtils.toJsonString(engineResponse);
		}
		// From here on, every return passes through the finally block, which releases the lock.
		try {

			LicenseCheckResult result = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
			if (!result.getHasLicense()) {
				engineResponse.setMessage(result.getMsg());
				return SerializationUtils.toJsonString(engineResponse);
			}

			String verifyMsg =  TaxDeclareHelper.verify(engineRequest.getOrgId());
			if(null != verifyMsg){
				engineResponse.setMessage(verifyMsg);
				return SerializationUtils.toJsonString(engineResponse);
			}


			//核定零申报控制
			boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(engineRequest.getOrgId()));
			if(zerodeclare){
				String orgname =OrgUtils.getOrgNameById(engineRequest.getOrgId());
				engineResponse.setMessage(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制计税底稿。",
						"DraftEngineServiceImpl_1", "taxc-tcvat-mservice", new Object[0]),orgname));
				return SerializationUtils.toJsonString(engineResponse);
			}


			//登记注册类型返回提示
			if((taxpayertype.equals("zzsybnsr")||taxpayertype.equals("zzsybnsr_yz_fzjg")||taxpayertype.equals("zzsybnsr_hz_fzjg"))&& null != draftTaxPayerTypeMap.get("taxpayertypemsg")){
				engineResponse.setMessage((String) draftTaxPayerTypeMap.get("taxpayertypemsg"));
				return SerializationUtils.toJsonString(engineResponse);
			}
			//适用政策组织归属日期是否在对应的申报期开始时间和结束时间范围内
			Map<String, Object> draftCache = TaxDeclareHelper.getTemplateType("draft",engineRequest.getOrgId(), DateUtils.format(startDate),DateUtils.format(endDate),"nssb");
			LOGGER.info("draftCache" + SerializationUtils.toJsonString(draftCache));
			// A non-null "orgmsg" from the template lookup means the applicable-policy check
			// failed, and its text is returned as the response message.
			if(null != draftCache.get("orgmsg") ){
				engineResponse.setMessage((String) draftCache.get("orgmsg"));
				return SerializationUtils.toJsonString(engineResponse);
			}
			// The draft type is built from the taxpayer type; for example, "zzsybnsr" is checked
			// as "draft_zzsybnsr". A non-blank message means a conflicting draft exists.
			String errMsg = draftService.checkAlreadyExistsDraft("draft_" + taxpayertype,"nssb", engineRequest.getOrgId(), startDate, endDate);
			if(StringUtils.isNotBlank(errMsg)){
				engineResponse.setMessage(errMsg);
				LOGGER.info("draftEngineResponse"+SerializationUtils.toJsonString(engineResponse));
				return SerializationUtils.toJsonString(engineResponse);
			}
			EngineHandler handler = EngineHandlerFactory.createHandler(taxpayertype);
			EngineModel engineModel = TaxDeclareHelper.buildEngineModel(engineRequest.getOrgId(), DateUtils.format(startDate), DateUtils.format(endDate), taxpayertype, null, "nssb");
			LOGGER.info("draftEngineModel"+SerializationUtils.toJsonString(engineModel));
			// validate runs before execute; a KDBizException from either one is turned into a
			// failed response by the catch below.
			handler.validate(engineModel);
			handler.execute(engineModel);
			engineResponse.setSuccess(true);
			engineResponse.setMessage(ResManager.loadKDString("增值税底稿任务生成成功。", "DraftEngineServiceImpl_2", "taxc-tcvat-mservice", new Object[0]));
		}catch (KDBizException exception) {
			engineResponse.setSuccess(false);
			engineResponse.setMessage(exception.getMessage());
		}finally {
			reentrant.unlock();
		}



		return SerializationUtils.toJsonString(engineResponse);
	}

	/**
	 * Builds a reentrant lock named by org, formatted start date, formatted end date and taxpayer
	 * type. For example, org 100 with type zzsybnsr gives
	 * "zzsdraftcreatelock-100-<start>-<end>-zzsybnsr". All keys share one fixed lock name, and
	 * fast mode is switched on before the lock is returned.
	 */
	public DLock createReentrantLock(DraftRequest engineRequest, Date startDate, Date endDate, String taxpayertype) {
		String lockKey = String.format("zzsdraftcreatelock-%s-%s-%s-%s", engineRequest.getOrgId(),
        		DateUtils.format(startDate),
        		DateUtils.format(endDate),taxpayertype);


      String lockName = "kd.taxc.tcvat.mservice.engine.DeclareEngineServiceImpl.createSBB";


		DLock reentrant = DLock.createReentrant(lockKey, lockName);
		//快速模式
		reentrant.fastMode();

		return reentrant;
	}

}
