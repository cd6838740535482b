/*
 * Builds a string of random upper-case hex digits of the requested length, and main prints one
 * eight-digit sample.
 */
package com.renvalor.util;

import java.util.Random;

public class RandomHexGenerator {
    private static final String HEX_CHARACTERS = "0123456789ABCDEF";
    private static final Random RANDOM = new Random();

    /**
     * Draws each character on its own from the 16 digits. A length of 0 gives an empty string, and
     * a negative length makes the StringBuilder constructor throw.
     */
    public static String generateRandomHex(int length) {
        StringBuilder hexString = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            int index = RANDOM.nextInt(HEX_CHARACTERS.length());
            hexString.append(HEX_CHARACTERS.charAt(index));
        }

        return hexString.toString();
    }

    public static void main(String[] args) {
        String randomHex = generateRandomHex(8);
        System.out.println(randomHex);
    }
}
