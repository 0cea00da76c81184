/*
 * Builds the byte key that Crypto.decrypt uses by combining four fixed string pieces through
 * ROT13. It also builds a database key string by interleaving letters of four fixed words and
 * appending an MD5 hex digest and a fixed suffix.
 */
package com.nortedor.crypto;

import java.nio.charset.StandardCharsets;

public class Keygen {

    public static byte[] buildKey() {
        // The inner rot13 on the first and third pieces is undone by the outer one, so the key is
        // firstPart, rot13 of secondPart, thirdPart and rot13 of fourthPart, as UTF-8 bytes.
        return rot13(rot13(firstPart()) + secondPart() + rot13(thirdPart()) + fourthPart())
                .getBytes(StandardCharsets.UTF_8);
    }

    public static String firstPart() {
        return "cd33^Sf6p%9F97C";
    }

    public static String secondPart() {
        return "-r9RvAb7jng=]Dd";
    }

    public static String thirdPart() {
        return "}Q|4L[ANMK~uET2";
    }

    public static String fourthPart() {
        return "}3F~wN<tU07'T/d";
    }

    private static String suffix(){
        return "snfclKDL1bRtLgR333433323532223";
    }

    // ROT13 over ASCII letters, other characters are kept
    public static String rot13(final String from) {
        final int length = from.length();
        char[] result = new char[length];
        for (int i=0; i< length; i++) {
            final int character = from.charAt(i);
            // Codes 65 to 90 are A to Z and 97 to 122 are a to z; for example Z (90) maps to (25 +
            // 13) % 26 + 65 = 77, which is M.
            if (64 < character && character < 91) {
                result[i] = (char)((character - 65 + 13) % 26 + 65);
            } else if (96 < character && character < 123) {
                result[i] = (char)((character - 97 + 13) % 26 + 97);
            } else {
                result[i] = (char)character;
            }
        }
        return new String(result);
    }

    public static String generateDbKey(){
        String dbKey = "strutter";
        String dbKeySwap = "parasite";
        String dbKeySwap2 = "love_gun";
        String dbKeySwap3 = "cold_gin";
        // only as many characters as there are words are interleaved
        String[] words = {dbKey, dbKeySwap, dbKeySwap2, dbKeySwap3};

        StringBuilder spell_one = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            spell_one.append(dbKey.charAt(i));
            spell_one.append(dbKeySwap.charAt(i));
            spell_one.append(dbKeySwap2.charAt(i));
            spell_one.append(dbKeySwap3.charAt(i));
        }

        StringBuilder spell_two = new StringBuilder();
        for (int i = words.length-1; i >= 0; i--) {
            spell_two.append(dbKey.charAt(i));
            spell_two.append(dbKeySwap.charAt(i));
            spell_two.append(dbKeySwap2.charAt(i));
            spell_two.append(dbKeySwap3.charAt(i));
        }
        String reverse_key = spell_two.toString();

        String reverse_keyHash = Crypto.md5(reverse_key);

        // The key is the 16 interleaved characters, then the 32-character MD5 hex of the same
        // interleave taken from position 3 down to 0, then the suffix.
        return spell_one.toString() + reverse_keyHash+ suffix();
    }
}
