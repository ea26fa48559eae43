/* Stand-in for the tax base module's service result (replacement written for this project): success, code, message, data. */
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    private boolean success;
    private String code;
    private String message;
    private T data;

    public static <T> TaxResult<T> success(T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(true);
        result.setCode("200");
        result.setData(data);
        return result;
    }

    public static <T> TaxResult<T> fail(String code, String message) {
        TaxResult<T> result = new TaxResult<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
