/*
 * Checks that AppOfferingEnum reads the edition from the OFFERING system property on each call,
 * that it falls back to enterprise when the property is unset or unknown, and that it returns the
 * host client only for the enterprise-hosted edition. System properties are JVM-wide, so clear()
 * removes both after every test.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The edition switch: -DAppOffering, enterprise when unset or unknown.
 */
class AppOfferingEnumTest {

	@AfterEach
	void clear() {
		System.clearProperty(AppOfferingEnum.OFFERING);
		System.clearProperty(AppOfferingEnum.ENTERPRISE_HOST_CLIENT);
	}

	@Test
	void editionFollowsSystemProperty() {
		// With no property set, the edition is enterprise.
		assertTrue(AppOfferingEnum.isEnterprise());
		assertFalse(AppOfferingEnum.isFree());

		System.setProperty(AppOfferingEnum.OFFERING, "Free");
		assertTrue(AppOfferingEnum.isFree());
		assertFalse(AppOfferingEnum.isEnterprise());

		System.setProperty(AppOfferingEnum.OFFERING, "trial");
		assertTrue(AppOfferingEnum.isTrial());

		// An unrecognised value also falls back to enterprise.
		System.setProperty(AppOfferingEnum.OFFERING, "no-such-edition");
		assertTrue(AppOfferingEnum.isEnterprise());
	}

	@Test
	void hostClientOnlyForEnterpriseHosted() {
		System.setProperty(AppOfferingEnum.ENTERPRISE_HOST_CLIENT, "acme");
		// The host client property alone gives null until the edition is enterprise-hosted.
		assertNull(AppOfferingEnum.getEnterpriseHostClient());
		System.setProperty(AppOfferingEnum.OFFERING, "enterprise-hosted");
		assertTrue(AppOfferingEnum.isEnterpriseHosted());
		assertEquals("acme", AppOfferingEnum.getEnterpriseHostClient());
	}
}
