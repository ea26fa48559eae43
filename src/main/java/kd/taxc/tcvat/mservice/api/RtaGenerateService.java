/*
 * Declares one generation call that takes and returns a request string.
 */
package kd.taxc.tcvat.mservice.api;

public interface RtaGenerateService {

	String generate(String request);
}
