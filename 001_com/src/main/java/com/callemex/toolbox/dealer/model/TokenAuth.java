package com.callemex.toolbox.dealer.model;

/**
 * Authentication token of the session; it carries no data.
 */
public class TokenAuth {
}
