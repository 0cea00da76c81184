/*
 * Plain JUnit checks that pin the account validators' length and format bounds and the outputs of
 * the hashing and key helpers, so changing those rules fails here.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortedor.crypto.Crypto;
import com.nortedor.crypto.Keygen;
import com.nortedor.util.Validator;

import org.junit.Test;

/** Rules the account screens rest on: the field checks, md5 and the key's rot13 (plain JVM, no app). */
public class AccountRulesTest {

    @Test
    public void validatorBounds() {
        // Usernames of 3 to 12 characters pass, 2 and 13 fail, and null gives false instead of
        // throwing.
        assertFalse(Validator.isUsernameValid("ab"));
        assertTrue(Validator.isUsernameValid("abc"));
        assertTrue(Validator.isUsernameValid("abcdefghijkl"));
        assertFalse(Validator.isUsernameValid("abcdefghijklm"));
        assertFalse(Validator.isUsernameValid(null));
        // A 20-character password passes and 21 fails.
        assertTrue(Validator.isPasswordValid("12345678901234567890"));
        assertFalse(Validator.isPasswordValid("123456789012345678901"));
        assertTrue(Validator.isEmailValid("a@b.co"));
        assertFalse(Validator.isEmailValid("a@b"));
        assertFalse(Validator.isEmailValid(null));
        assertFalse(Validator.isEmailValid("abcdefghijklmnopqrstuvwxyz0123@example.com"));
        assertTrue(Validator.isPhoneValid("(555) 123-4567"));
        assertTrue(Validator.isPhoneValid("+1 555 123 4567"));
        // Ten digits pass with punctuation or a +1 prefix; eleven digits starting with 2, and
        // seven digits, fail.
        assertFalse(Validator.isPhoneValid("25551234567"));
        assertFalse(Validator.isPhoneValid("555-1234"));
    }

    @Test
    public void md5AndRot13() {
        // Lower-case 32-character hex: the standard MD5 digests of "" and "a".
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Crypto.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Crypto.md5("a"));
        // Applying rot13 twice gives back the input; letters keep their case, and digits and
        // punctuation stay unchanged.
        assertEquals("Hello, World-5", Keygen.rot13(Keygen.rot13("Hello, World-5")));
        assertEquals("Uryyb, Jbeyq-5", Keygen.rot13("Hello, World-5"));
        // The generated key is always 78 characters long.
        assertEquals(78, Keygen.generateDbKey().length());
    }
}
