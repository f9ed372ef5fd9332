/*
 * Holds one url string behind a getter. Its simple name clashes with java.net.URL.
 */
package com.lanvelix.iot.ccs.core.model;

public class URL {
    private String url;

    public String getUrl() {
        return url;
    }
}
