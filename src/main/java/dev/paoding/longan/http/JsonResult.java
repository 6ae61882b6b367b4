package dev.paoding.longan.http;

/**
 * The JSON body of an /api answer that is not the service's own result: a code, a message and
 * optional data.
 */
public class JsonResult {

    private int code;
    private String message;
    private Object data;

    public static JsonResult of(int code) {
        JsonResult jsonResult = new JsonResult();
        jsonResult.code = code;
        return jsonResult;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public JsonResult message(String message) {
        this.message = message;
        return this;
    }

    public JsonResult data(Object data) {
        this.data = data;
        return this;
    }
}
