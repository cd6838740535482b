/*
 * Two named invitation states with no fields or behaviour.
 */
package com.renvalor.entity;

public enum UserInvitationType {
    SENT, ACCEPTED
}
