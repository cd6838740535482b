/*
 * Three constants; declaration order gives SUPER_ADMIN the lowest ordinal.
 */
package com.renvalor.framework.entity;

/**
 * The roles of a user in a team, as stored in the role table.
 */
public enum RoleEnum {
    SUPER_ADMIN, ADMIN, MEMBER
}
