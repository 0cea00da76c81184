/*
 * Checked exception with no message or extra fields, marking that a user already exists.
 */
package com.nortedor.api;

public class UserAlreadyExistsException extends Exception { }
