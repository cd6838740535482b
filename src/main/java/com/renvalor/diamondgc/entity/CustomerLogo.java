/*
 * Fixed list of logos, each pairing an image file name with a display name passed as the second
 * constructor argument. The constructor sets both at load time, and the getters only read them.
 */
package com.renvalor.diamondgc.entity;

public enum CustomerLogo {
    IBM("ibm-logo.svg", "IBM"),
    CISCO("cisco-logo.svg", "Cisco"),
    INTUIT("intuit-logo.svg", "Intuit"),
    KAYAK("kayak-logo.svg", "Kayak"),
    ESPN("espn-logo.svg", "ESPN"),
    LINKEDLN("linkedin-logo.svg", "LinkedIn"),
    TMOBILE("t-mobile-logo.svg", "T-Mobile"),
    SERVICENOW("servicenow-logo.svg", "ServiceNow"),
    WELLSFARGO("wellsfargo-logo.svg", "Wells Fargo"),
    METLIFE("metlife-logo.svg", "Metlife"),
    ATLASSIAN("atlassian-logo.svg", "Atlassian"),
    ZENDESK("zendesk-logo.svg", "Zendesk"),
    CLOUDBEES("cloudbees-logo.svg", "Cloudbees"),
    WORKDAY("workday-logo.svg", "Workday"),
    MOTOROLA("motorola-logo.svg", "Motorola"),
    SAMSUNG("samsung-logo.svg", "Samsung"),
    ALLYBANK("allybank-logo.svg", "AllyBank"),
    CERNER("cerner-logo.svg", "Cerner"),
    /**
     * Its file name drops the "-logo.svg" ending the other entries use, so read it through
     * getFileName rather than building it from the constant.
     */
    TDBANK("td-bank.svg", "Toronto Dominion Bank"),
    LIFERAY("life-ray-logo.svg", "LifeRay"),
    TELUS("telus-logo.svg", "Telus"),
    THALESGROUP("thalesgroup-logo.svg", "ThalesGroup"),
    TIPICO("tipico-logo.svg", "Tipico"),
    SENTRY("sentry-logo.svg", "Sentry");

    /**
     * Set once by the constructor and never reassigned, although not declared final.
     */
    private String fileName;
    private String alt;

    CustomerLogo(String fileName, String alt) {
        this.fileName = fileName;
        this.alt = alt;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAlt() {
        return alt;
    }
}
