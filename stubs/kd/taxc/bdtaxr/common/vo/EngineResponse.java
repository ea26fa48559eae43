/* Stand-in for the tax base module's engine response (replacement written for this project): success, data, message, code. */
package kd.taxc.bdtaxr.common.vo;

public class EngineResponse {

    private Boolean success;
    private Object data;
    private String message;
    private String code;

    public EngineResponse() {
    }

    public EngineResponse(Boolean success, Object data, String message, String code) {
        this.success = success;
        this.data = data;
        this.message = message;
        this.code = code;
    }

    public static EngineResponse success(String message, Object data) {
        return new EngineResponse(true, data, message, "200");
    }

    public static EngineResponse fail(String message, String code) {
        return new EngineResponse(false, null, message, code);
    }

    public static EngineResponse failByMsgCode(String message, String code) {
        return fail(message, code);
    }

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
}
