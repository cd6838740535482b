/*
 * Holds one blocked email domain read by BlockListDAO.
 */
package com.renvalor.common.entity;

/**
 * An email domain refused at sign-up (block_list).
 */
public class BlockListData {
    private String badDomainName;

    public String getBadDomainName() { return badDomainName; }
    public void setBadDomainName(String badDomainName) { this.badDomainName = badDomainName; }
}
