/*
 * Gson target for the ApiProvider replies other than the GPS one; T is the data type each call
 * declares.
 */
package com.brilarix.csht.http;

import com.brilarix.csht.util.ResultCodeTypeAdapter;
import com.google.gson.annotations.JsonAdapter;

/**
 * 服务端统一返回 {"code":..,"msg":"..","data":..}，code 为 0/true/null 表示成功
 */
public class BaseEntity<T> {
    @JsonAdapter(ResultCodeTypeAdapter.class)
    private Integer code;
    private String msg;
    private T data;

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
