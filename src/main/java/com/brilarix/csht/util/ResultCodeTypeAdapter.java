/*
 * Converts a JSON result code that may arrive as a boolean, number, string or null into an Integer
 * where 0 means success, and writes an Integer back as a plain JSON number or null. On reading,
 * the token type picks the conversion, and each branch consumes the value it reads.
 */
package com.brilarix.csht.util;

import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 自定义code类型转换适配器，
 * 主要处理返回code值不统一的问题，
 * 包括返回布尔型，int，字符串类型，
 * 空值默认按success处理。
 */

public class ResultCodeTypeAdapter extends TypeAdapter<Integer> {
    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Integer read(JsonReader in) throws IOException {
        // Starts at 0, so a JSON null, which is consumed but not converted, yields the success
        // code.
        Integer code = 0;
        JsonToken token = in.peek();
        switch (token) {
            case BOOLEAN:
                code = toInt(in.nextBoolean());
                break;
            case NULL:
                in.nextNull();
                break;
            case STRING:
                code = toInt(in.nextString());
                break;
            case NUMBER:
                // Must be an integral value that fits an int; "1.5" makes nextInt throw
                // NumberFormatException.
                code = in.nextInt();
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * true maps to 0 and false to 1, matching 0 as the success code.
     */
    private Integer toInt(boolean result) {
        return result ? 0 : 1;
    }

    /**
     * Only empty text, "true" or "0" (case ignored) give 0; any other text, e.g. "200" or "1",
     * gives 1, because numeric strings are not parsed.
     */
    private Integer toInt(String result) {
        return TextUtils.isEmpty(result) ? 0 : (result.equalsIgnoreCase("true")
                || result.equalsIgnoreCase("0") ? 0 : 1);
    }
}
