/*
 * Tests reach it under the key RunEngineService and expect a bad org to throw.
 */
package kd.taxc.tcvat.mservice.api.engine;

import java.util.Map;

/**
 * Runs the income ledger engine for the org and period in the params.
 */
public interface RunEngine {

    void execute(Map<String, Object> params);
}
