/*
 * Builds an API key from a random UUID.
 */
package com.renvalor.framework.acl;

import java.util.UUID;

/**
 * New API keys: random, 32 hex digits.
 */
public class KeyGenerator {

    public static String generateKey() {
        // A UUID string is 36 characters with four hyphens; removing them leaves the 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
