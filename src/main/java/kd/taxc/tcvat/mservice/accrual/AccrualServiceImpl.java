/*
 * Generates the VAT working-paper draft for an accrual request and always answers with an
 * EngineResponse serialized to JSON. generate wraps doGenerate, turning a KDBizException into a
 * failure coded 400 and any other exception into one coded 500. doGenerate first runs draft
 * verification for the organization and accrual date. It takes the period and taxpayer type from
 * the first successful verification result. Under a distributed reentrant lock keyed by
 * organization, period, taxpayer type and draft purpose, it then checks for an existing draft and
 * runs the engine handler. The lock is released in finally, so later runs with the same key can
 * proceed.
 */
package kd.taxc.tcvat.mservice.accrual;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.mservice.api.AccrualService;

/**
 * 应计任务接口
 */
public class AccrualServiceImpl implements AccrualService {

    private final static Log LOGGER = LogFactory.getLog(AccrualServiceImpl.class);

    private final TcvatDraftService draftService = new TcvatDraftService();
    public static final String BAD_REQUEST = "400";
    public static final String SERVICE_ERROR = "500";

    @Override
    public String generate(String request) {
        EngineResponse response;
        try {
            // doGenerate already returns JSON, so it is parsed here only to be serialized again
            // below; the success flag and message set inside doGenerate pass through unchanged.
            response = SerializationUtils.fromJsonString(doGenerate(request), EngineResponse.class);
        } catch (KDBizException e) {
            LOGGER.error(e);
            // Business exceptions are reported as request errors with code 400 and their own
            // message.
            response = EngineResponse.failByMsgCode(e.getMessage(), BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), SERVICE_ERROR);
        }
        return SerializationUtils.toJsonString(response);
    }

    /**
     * 执行生成并返回EngineResponse JSON
    * @param request
    * @return java.lang.String
    */
    public String doGenerate(String request) {
        AccrualRequest requestVo = SerializationUtils.fromJsonString(request, AccrualRequest.class);
        // The response starts as a failure with an empty data map; only the path that completes
        // handler.execute sets success to true.
        EngineResponse engineResponse = new EngineResponse(false, new HashMap<>(), null, null);
        // Verification uses purpose "sjjt", the same purpose used for the lock key, the
        // existing-draft check and the engine model, so all four steps refer to the same kind of
        // draft.
        List<EngineResponse> engineResponses = TaxDeclareHelper.doDraftVerify(Long.parseLong(requestVo.getOrgId()), requestVo.getAccrualDate(), null, null, false, false, "sjjt");
        Optional<EngineResponse> first = engineResponses.stream().filter(EngineResponse::getSuccess).findFirst();
        if (!first.isPresent()) {
            // When no verification result succeeded, the first one is returned as is; an empty
            // result list makes get(0) throw, which generate reports as a 500 failure.
            return SerializationUtils.toJsonString(engineResponses.get(0));
        }

        // The successful result's data supplies the period start ("skssqq"), end ("skssqz") and
        // taxpayer type for every later step, and is attached to the response so callers see it
        // even when generation fails.
        Map<String, Object> data = (Map<String, Object>) first.get().getData();
        engineResponse.setData(data);
        Date startDate = (Date) data.get("skssqq");
        Date endDate = (Date) data.get("skssqz");
        String taxpayertype = (String) data.get("taxpayertype");
        DLock reentrant = createReentrantLock(requestVo, startDate, endDate, taxpayertype, "sjjt");
        boolean zzsdraftcreatelock = reentrant.tryLock(1000);
        // A false result means another run holds the lock for the same organization, period,
        // taxpayer type and purpose; this call returns without unlocking because it never acquired
        // the lock.
        if (!zzsdraftcreatelock) {
            engineResponse.setMessage(ResManager.loadKDString("已有任务在创建或者生成此底稿。", "DraftEngineServiceImpl_3", "taxc-tcvat-mservice", new Object[0]));
            return kd.bos.login.actions.SerializationUtils.toJsonString(engineResponse);
        }
        try {
        	// The existing-draft check runs while the lock is held, so concurrent runs with the
        	// same key pass through the check and the creation one at a time.
        	String errMsg = draftService.checkAlreadyExistsDraft(taxpayertype, "sjjt", requestVo.getOrgId(), startDate, endDate);
            if (StringUtils.isNotBlank(errMsg)) {
                engineResponse.setMessage(errMsg);
                LOGGER.info("sjjtdraftEngineResponse" + SerializationUtils.toJsonString(engineResponse));
                return SerializationUtils.toJsonString(engineResponse);
            }

            EngineHandler handler = EngineHandlerFactory.createHandler(taxpayertype);
            EngineModel engineModel = TaxDeclareHelper.buildEngineModel(requestVo.getOrgId(),
                    DateUtils.format(startDate), DateUtils.format(endDate), taxpayertype, null, "sjjt");
            LOGGER.info("sjjtdraftEngineModel" + SerializationUtils.toJsonString(engineModel));
            // validate runs before execute; a KDBizException from either is caught below and
            // becomes a failed response with its message, while other exceptions reach generate
            // after the lock is released.
            handler.validate(engineModel);
            handler.execute(engineModel);

            engineResponse.setSuccess(true);
            engineResponse.setMessage(ResManager.loadKDString("增值税底稿任务生成成功。", "AccrualServiceImpl_0", "taxc-tcvat-mservice", new Object[0]));
        } catch (KDBizException exception) {
            engineResponse.setSuccess(false);
            engineResponse.setMessage(exception.getMessage());
        } finally {
            // Runs on every path once tryLock has succeeded, including when an exception
            // propagates.
            reentrant.unlock();
        }
        return SerializationUtils.toJsonString(engineResponse);
    }

    /**
     * 按组织、属期、纳税人类型和底稿用途创建底稿生成的可重入锁
    * @param requestVo
	 * @param startDate
	 * @param endDate
	 * @param taxpayertype
	 * @param draftPurpose
    * @return kd.bos.dlock.DLock
    */
    public DLock createReentrantLock(AccrualRequest requestVo, Date startDate, Date endDate, String taxpayertype, String draftPurpose) {
        // For organization 100, taxpayer type T and purpose sjjt the key reads
        // zzsdraftcreatelock-100-<start>-<end>-T-sjjt; a change in any of these fields gives a
        // separate lock.
        String lockKey = String.format("zzsdraftcreatelock-%s-%s-%s-%s-%s",
                requestVo.getOrgId(), DateUtils.format(startDate), DateUtils.format(endDate), taxpayertype, draftPurpose);
        DLock reentrant = DLock.createReentrant(lockKey, "kd.taxc.tcvat.mservice.accrual.AccrualServiceImpl.doGenerate");
        reentrant.fastMode();
        return reentrant;
    }
}
