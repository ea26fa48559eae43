/* Stand-in for the tax base module's handler factory (replacement written for this project): one handler serves every taxpayer type. */
package kd.taxc.bdtaxr.common.onekeygenerate;

public class EngineHandlerFactory {

    public static EngineHandler createHandler(String taxpayerType) {
        return new EngineHandler();
    }
}
