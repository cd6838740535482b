/*
 * getOffering reads -DAppOffering on every call and matches it against each constant's value, so
 * the is-methods always follow the current property. Matching uses the value, not the constant
 * name: "enterprise-hosted" gives ENTERPRISE_HOSTED, but "ENTERPRISE_HOSTED" matches nothing and
 * so gives ENTERPRISE.
 */
package com.renvalor.util;

/**
 * The edition this installation runs as. It is read from the system property named
 * "AppOffering" (the name AppOffering.OFFERING also gives), e.g. {@code -DAppOffering=free}; without it the
 * installation is the enterprise edition, which keeps its data on the local disk and in the
 * resident database under -DuploadDir. The edition only chooses behaviour: the licence checks are
 * made elsewhere and are not affected by it.
 */
public enum AppOfferingEnum {

	ENTERPRISE("enterprise"),
	ENTERPRISE_HOSTED("enterprise-hosted"),
	FREE("free"),
	TRIAL("trial");

	/** System property naming the edition. */
	public static final String OFFERING = "AppOffering";

	/** Name of the licence feature carrying the licensed limits (e.g. "ENTERPRISE, IC=10, AC=5"). */
	public static final String FEATURE_1 = "Feature_1";

	/** System property naming the client an enterprise-hosted installation runs for. */
	public static final String ENTERPRISE_HOST_CLIENT = "enterpriseHostClient";

	private final String value;

	AppOfferingEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The edition from -DAppOffering (its value, any case); ENTERPRISE when unset or unknown. */
	public static AppOfferingEnum getOffering() {
		String property = System.getProperty(OFFERING);
		if (property != null) {
			for (AppOfferingEnum offering : values()) {
				// The property is trimmed before comparing, so " free " still gives FREE.
				if (offering.value.equalsIgnoreCase(property.trim())) {
					return offering;
				}
			}
		}
		// An unknown value such as "pro" lands here too, so isEnterprise is true for it.
		return ENTERPRISE;
	}

	public static boolean isEnterprise() {
		return getOffering() == ENTERPRISE;
	}

	public static boolean isEnterpriseHosted() {
		return getOffering() == ENTERPRISE_HOSTED;
	}

	public static boolean isFree() {
		return getOffering() == FREE;
	}

	public static boolean isTrial() {
		return getOffering() == TRIAL;
	}

	/** The client of an enterprise-hosted installation (-DenterpriseHostClient); null otherwise. */
	public static String getEnterpriseHostClient() {
		// -DenterpriseHostClient is ignored unless the offering is enterprise-hosted.
		return isEnterpriseHosted() ? System.getProperty(ENTERPRISE_HOST_CLIENT) : null;
	}
}
