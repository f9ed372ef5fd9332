/*
 * One DTC entry held as three strings (code, content and time), each with a getter and a setter
 * that does no checks, so any of them may be null.
 */
package com.lanvelix.iot.ccs.core.model;

public class DTC {
    private String code;
    private String content;
    private String time;

    public String getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
