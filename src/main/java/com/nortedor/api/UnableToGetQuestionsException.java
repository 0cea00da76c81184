/*
 * Checked exception with no message or extra fields, marking that questions could not be obtained.
 */
package com.nortedor.api;

public class UnableToGetQuestionsException extends Exception { }
