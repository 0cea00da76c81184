/*
 * Length checks on user input with inclusive bounds; null always fails, and email must also match
 * Android's Patterns.EMAIL_ADDRESS.
 */
package com.nortedor.util;

import android.util.Patterns;

public class Validator
{
    public static boolean isUsernameValid(String name)
    {
        return checkRange(name, 3, 12);
    }

    public static boolean isPasswordValid(String password)
    {
        return checkRange(password, 3, 20);
    }

    public static boolean isEmailValid(String email)
    {
        // The length check runs first, so a null email never reaches the matcher.
        return checkRange(email, 3, 40) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneValid(String phone)
    {
        if (phone == null)
        {
            return false;
        }

        // Non-digits are stripped first: "(555) 123-4567" becomes 5551234567, which has 10 digits
        // and is accepted; 15551234567 passes, but 25551234567 fails because 11 digits must begin
        // with 1.
        String phoneNumber = phone.replaceAll("[^\\d]", "");

        if (phoneNumber.length() == 11 && !phoneNumber.startsWith("1"))
        {
            return false;
        }

        return checkRange(phoneNumber, 10, 11);
    }

    private static boolean checkRange(String field, int min, int max)
    {
        return field != null && field.length() >= min && field.length() <= max;
    }
}
