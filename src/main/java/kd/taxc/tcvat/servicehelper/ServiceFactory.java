/*
 * Maps fixed service keys to fully qualified implementation class names and returns an instance of
 * the mapped class on request. The static initializer fills the table once, when the class loads,
 * so it is complete before any getService call can run; after that, getService only reads it.
 * Class names are plain strings, so a wrong name is not caught at load time but only when
 * getService passes it to TypesContainer. Callers get back Object and must cast it to the type
 * they expect. An unknown key fails at once with a localized RuntimeException that names the key,
 * the cluster and the app.
 */
package kd.taxc.tcvat.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 动态注入服务
 */
public class ServiceFactory {
    private static Log logger = LogFactory.getLog(ServiceFactory.class);

    /**
     * Lookup table from service key to implementation class name. ConcurrentHashMap rejects null
     * keys, so getService(null) throws NullPointerException from get instead of reaching the
     * not-found message.
     */
    private static Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        // Keys are not derived from class names: this key ends in Tcvat while its class is plainly
        // InvoiceTypeUpgradeService, and the next key maps to DeductionInvoiceTypeUpgradeService.
        // Callers must pass the exact key string registered here.
        serviceMap.put("InvoiceTypeUpgradeServiceTcvat","kd.taxc.tcvat.business.service.upgradeservice.InvoiceTypeUpgradeService");
        serviceMap.put("InvoiceTypeUpgradeServiceDeduction","kd.taxc.tcvat.business.service.upgradeservice.DeductionInvoiceTypeUpgradeService");
        // Engine and declare services under mservice share this table with the upgrade services
        // under business.service.upgradeservice and formplugin.upgradeservice. All of them are
        // looked up the same way.
        serviceMap.put("RunEngineService", "kd.taxc.tcvat.mservice.engine.RunEngineImpl");
        serviceMap.put("TcvatSbbCalculateService", "kd.taxc.tcvat.mservice.declare.TcvatSbbCalculateService");
        serviceMap.put("DraftYbnstUpgradeService", "kd.taxc.tcvat.formplugin.upgradeservice.DraftYbnstUpgradeService");
        serviceMap.put("RuleInvoiceUpgradeService", "kd.taxc.tcvat.formplugin.upgradeservice.RuleSettingInvoiceTableUpgradeService");
        serviceMap.put("PreProjectUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.ProjectInfoUpgradeService");
        serviceMap.put("DraftYbnsrZlbUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DraftYbnsrZlbUpgradeService");
        serviceMap.put("TaxProjectUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TaxProjectUpgradeService");
        serviceMap.put("InvoiceProjectUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.InvoiceProjectUpgradeService");
        serviceMap.put("PrepayDeclareUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayDeclareUpgradeService");
        serviceMap.put("TransferOutProportionService", "kd.taxc.tcvat.mservice.engine.TransferOutProportionServiceImpl");
        serviceMap.put("IncomeEngineService", "kd.taxc.tcvat.mservice.engine.IncomeEngineService");
        serviceMap.put("TcvatDeclareUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TcvatDeclareUpgradeService");
        // DeclareService and TaxDeclareService, registered further down, are different keys for
        // different classes: DeclareEngineServiceImpl here, TaxDeclareServiceImpl there. Passing
        // the wrong one returns the other implementation without any error.
        serviceMap.put("DeclareService", "kd.taxc.tcvat.mservice.engine.DeclareEngineServiceImpl");
        serviceMap.put("DraftService", "kd.taxc.tcvat.mservice.engine.DraftEngineServiceImpl");
        serviceMap.put("TaxableListQueryService", "kd.taxc.tcvat.mservice.declare.TaxableListQueryServiceImpl");
        serviceMap.put("PrepayDeclareAddFieldUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayDeclareAddFieldUpgradeService");
        serviceMap.put("PrepayProjectRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayProjectRuleUpgradeService");
        serviceMap.put("PrepayInInvoiceSplitUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayInInvoiceSplitUpgradeService");
        serviceMap.put("DeductRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DeductRuleUpgradeService");
        serviceMap.put("IncomeEntryentityconfjsonUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.IncomeEntryentityconfjsonUpgradeService");
        serviceMap.put("TcvatHistoryRecordEntryentityconfUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TcvatHistoryRecordEntryentityconfUpgradeService");
        serviceMap.put("DraftBqsfsyjzzcUpgradePlugin", "kd.taxc.tcvat.business.service.upgradeservice.DraftBqsfsyjzzcUpgradePlugin");
        serviceMap.put("DeductRuleAndDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DeductRuleAndDraftUpgradeService");
        serviceMap.put("HZRateToDecimalUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.HZRateToDecimalUpgradeService");
        serviceMap.put("DraftSjjtYnseUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DraftSjjtYnseUpgradeService");
        serviceMap.put("DeductionDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DeductionDraftUpgradeService");
        serviceMap.put("AccrualListQueryService", "kd.taxc.tcvat.mservice.accrual.AccrualListQueryServiceImpl");
        serviceMap.put("AccrualService", "kd.taxc.tcvat.mservice.accrual.AccrualServiceImpl");
        serviceMap.put("GenerateProvisionBillService", "kd.taxc.tcvat.mservice.accrual.GenerateProvisionBillServiceImpl");
        serviceMap.put("DigitalElectricInvoiceTypeUpdate", "kd.taxc.tcvat.business.service.upgradeservice.DigitalElectricInvoiceTypeUpdate");
        serviceMap.put("PrepayInvoiceDeductUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayInvoiceDeductUpgradeService");
        serviceMap.put("HZRateToDecimalUpgradeFixService", "kd.taxc.tcvat.business.service.upgradeservice.HZRateToDecimalUpgradeFixService");
        serviceMap.put("RimInvoiceJzjtDeductPeriodUpdateService", "kd.taxc.tcvat.business.service.upgradeservice.RimInvoiceJzjtDeductPeriodUpdateService");
        serviceMap.put("DeductRuleUpgradeDataService", "kd.taxc.tcvat.business.service.upgradeservice.DeductRuleUpgradeDataService");
        serviceMap.put("IncomeRuleInvoiceentityUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.IncomeRuleInvoiceentityUpgradeService");
        serviceMap.put("TcvatIncomeInvoiceUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TcvatIncomeInvoiceUpgradeService");
        // Unlike most entries, this key is the class's own simple name, Impl suffix included. A
        // caller asking for MdtsEngineService without the suffix gets the not-found exception.
        serviceMap.put("MdtsEngineServiceImpl", "kd.taxc.tcvat.mservice.engine.MdtsEngineServiceImpl");
        serviceMap.put("PartialPrepayRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PartialPrepayRuleUpgradeService");
        serviceMap.put("YbnsrZbJbrsfzEnpUpdService", "kd.taxc.tcvat.business.service.upgradeservice.YbnsrZbJbrsfzEnpUpdService");
        serviceMap.put("TaxRefundApplyUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TaxRefundApplyUpgradeService");
        serviceMap.put("RuleConfigSynUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.RuleConfigSynUpgradeService");
        serviceMap.put("SharePlanSynUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.SharePlanSynUpgradeService");
        serviceMap.put("JzjtJxseRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.JzjtJxseRuleUpgradeService");
        serviceMap.put("JzjtJxseYbnsrDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.JzjtJxseYbnsrDraftUpgradeService");
        serviceMap.put("JzjtJxseHzDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.JzjtJxseHzDraftUpgradeService");
        serviceMap.put("AppendRulePermItemUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.AppendRulePermItemUpgradeService");
        serviceMap.put("AppendSharePlanPermItemUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.AppendSharePlanPermItemUpgradeService");
        serviceMap.put("ApiRuleService", "kd.taxc.tcvat.mservice.rule.ApiRuleServiceImpl");
        serviceMap.put("YbnsrDiffRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.YbnsrDiffRuleUpgradeService");
        serviceMap.put("YbnsrDiffDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.YbnsrDiffDraftUpgradeService");
        serviceMap.put("SjjtYbnsrDiffDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.SjjtYbnsrDiffDraftUpgradeService");
        serviceMap.put("PeriodDateDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PeriodDateDraftUpgradeService");
        serviceMap.put("AppendPermItemUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.AppendPermItemUpgradeService");
        serviceMap.put("YbhzIncomeEngineService", "kd.taxc.tcvat.mservice.engine.YbhzIncomeEngineService");
        serviceMap.put("DraftAndNcpPermItemUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DraftAndNcpPermItemUpgradeService");
        serviceMap.put("RtaGenerateService", "kd.taxc.tcvat.mservice.engine.RtaGenerateServiceImpl");
        // The key adds a Service suffix that the class name TaxDeclareHelper lacks. The class sits
        // in business.service, not in an mservice or upgradeservice package.
        serviceMap.put("TaxDeclareHelperService", "kd.taxc.tcvat.business.service.TaxDeclareHelper");
        serviceMap.put("DraftListFjsfUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DraftListFjsfUpgradeService");
        serviceMap.put("YbhzDiffDeductDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.YbhzDiffDeductDraftUpgradeService");
        serviceMap.put("IncomeRuleEntrySimUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.IncomeRuleEntrySimUpgradeService");
        serviceMap.put("YbnsrRolloutDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.YbnsrRolloutDraftUpgradeService");
        serviceMap.put("TaxDeclareService", "kd.taxc.tcvat.mservice.declare.TaxDeclareServiceImpl");
        serviceMap.put("DeclareSjytDataUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DeclareSjytDataUpgradeService");
        serviceMap.put("YbnsrDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.YbnsrDraftUpgradeService");
        serviceMap.put("YbnsrDraftDetailUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.YbnsrDraftDetailUpgradeService");
        serviceMap.put("YbnsrMultiZlbUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.YbnsrMultiZlbUpgradeService");
        serviceMap.put("PolicyConfirmReduceTagUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PolicyConfirmReduceTagUpgradeService");
        // Last registration. A new service needs its own put in this block. Reusing an existing
        // key silently replaces the earlier class name, because put overwrites the earlier value,
        // and the first mapping can then no longer be reached.
        serviceMap.put("RolloutRuleEntrySimUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.RolloutRuleEntrySimUpgradeService");
    }

    /**
     * Resolves a registered key to an instance by first reading the class name from serviceMap,
     * then passing it to TypesContainer.getOrRegisterSingletonInstance. For example,
     * getService("ApiRuleService") resolves kd.taxc.tcvat.mservice.rule.ApiRuleServiceImpl. Any
     * key missing from the table throws before TypesContainer is touched.
     */
    public static Object getService(String service) {
        // A null result here means the key was never registered, since every value put in the
        // static block is a non-null literal.
        String fullClassName = serviceMap.get(service);
        if (fullClassName == null) {
            // The app and cluster names are read only on this failure path, to show where the
            // lookup ran.
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            // The message template is loaded through ResManager under the key ServiceFactory_1
            // from the taxc-tcvat-mservice resource project. Its positional placeholders take, in
            // order, the requested key as %1$s, the cluster name as %2$s and the app name as %3$s.
            // For example, an unknown key "Foo" is followed in the message by the cluster, then
            // the app.
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s: %3$s未找到", "ServiceFactory_1", "taxc-tcvat-mservice", new Object[0]), service, clusterName, appName));
        } else {
            // The stored string goes to TypesContainer as a full class name. Whatever that call
            // returns, or throws for a class it cannot load, passes straight to the caller.
            return TypesContainer.getOrRegisterSingletonInstance(fullClassName);
        }

    }
}
