/*
 * Defines four outcome constants: ERROR, NOT_FOUND, OWN_CODE and SUCCESS.
 */
package com.nortedor.api;

public enum InviteResult {ERROR, NOT_FOUND, OWN_CODE, SUCCESS}
