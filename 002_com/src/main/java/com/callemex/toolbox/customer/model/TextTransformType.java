/*
 * The two case transforms, each with a plain name and a CSS selector, which is the name prefixed
 * with a dot. UpperCaseListener switches on these constants to pick the conversion.
 */
package com.callemex.toolbox.customer.model;

public enum TextTransformType {
    UPPERCASE("uppercase", ".uppercase"),
    LOWERCASE("lowercase", ".lowercase");

    private String value;
    private String cssSelector;

    TextTransformType(String value, String cssSelector)
    {
        this.value = value;
        this.cssSelector = cssSelector;
    }

    public String getValue()
    {
        return value;
    }

    public String getCssSelector() {
        return cssSelector;
    }
}
