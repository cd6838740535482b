/*
 * Three constants with no fields, declared in the order BASIC, PREMIUM, PREMIUM_PP.
 */
package com.renvalor.entity;

/**
 * Plan of a user for one app: free (BASIC), PRO (PREMIUM) or PRO++ (PREMIUM_PP).
 */
public enum UserType {
    BASIC, PREMIUM, PREMIUM_PP
}
