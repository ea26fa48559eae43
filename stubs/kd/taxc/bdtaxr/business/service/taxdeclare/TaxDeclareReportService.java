/* Stand-in for the tax base module's declaration report service (replacement written for this project): its interface. */
package kd.taxc.bdtaxr.business.service.taxdeclare;

public interface TaxDeclareReportService {

    void recalDeclare(String modelJson);
}
