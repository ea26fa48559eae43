/*
 * The tests reach implementations under the keys DeclareService and DraftService.
 */
package kd.taxc.tcvat.mservice.api;

/**
 * 底稿/申报任务生成接口：请求与应答均为 JSON 字符串。
 */
public interface EngineService {

    String generate(String request);
}
