/*
 * Holds the code, message and data of a service reply as plain fields. fail builds a reply with
 * code 500, the given message and data left null.
 */
package com.garnedor.msg.result;

/**
 * The service's reply: {"code": ..., "msg": ..., "data": ...}.
 */
public class ApiResponse {
    private int code;
    private String msg;
    private Object data;

    /**
     * Only code and msg are set, so getData on a failure returns null.
     */
    public static ApiResponse fail(String msg) {
        ApiResponse response = new ApiResponse();
        response.setCode(500);
        response.setMsg(msg);
        return response;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
