/*
 * Lists map update kinds; toString returns a string equal to the constant name, such as
 * "FULL_MAP".
 */
package com.callemex.toolbox.customer.constants;

public enum UpdateType {
    FULL_MAP("FULL_MAP"), PARTIAL_MAP("PARTIAL_MAP");

    private String value;

    UpdateType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
    
}
