/*
 * Holds one version string, read through its getter. Nothing in this class sets it.
 */
package com.lanvelix.iot.ccs.core.model;

public class Version {
    private String version;

    public String getVersion() {
        return version;
    }
}
