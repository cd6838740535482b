package com.renvalor.framework.util;

import java.util.Set;

/**
 * Holds a validation outcome: the token's group IDs and an overage flag. When the flag is set by
 * the validator, the set is empty.
 */
public class JwtValidationResult {
    private final Set<String> groupIds;
    private final boolean groupOverage;

    public JwtValidationResult(Set<String> groupIds, boolean groupOverage) {
        this.groupIds = groupIds;
        this.groupOverage = groupOverage;
    }

    public Set<String> getGroupIds() {
        return groupIds;
    }

    public boolean isGroupOverage() {
        return groupOverage;
    }
}
