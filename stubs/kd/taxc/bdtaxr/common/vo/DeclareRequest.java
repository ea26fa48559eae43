/* Stand-in for the tax base module's declare request (replacement written for this project): a draft request that can be cloned. */
package kd.taxc.bdtaxr.common.vo;

public class DeclareRequest extends DraftRequest implements Cloneable {

    @Override
    public DeclareRequest clone() {
        try {
            return (DeclareRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
