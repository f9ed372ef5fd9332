/*
 * District with a nullable Long id and a name, exposed through getters only.
 */
package com.lanvelix.iot.ccs.core.model;

public class District {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
