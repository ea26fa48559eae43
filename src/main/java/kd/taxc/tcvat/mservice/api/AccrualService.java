/*
 * The tests reach this interface through ServiceFactory under the key AccrualService.
 */
package kd.taxc.tcvat.mservice.api;

/**
 * 应计任务生成接口：请求与应答均为 JSON 字符串。
 */
public interface AccrualService {

    String generate(String request);
}
