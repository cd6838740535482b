/*
 * Answers two home-page questions: whether a product counts as subscribed, and which API key text
 * to show. isSubscribed returns true for free dashboard instances or when the configured product
 * list contains the product, and false otherwise, including when a lookup throws. Both getApiKey
 * overloads end in the request-aware one, which falls back to API_KEY_PLACEHOLDER when the key is
 * not valid or the lookup fails.
 */
package com.renvalor.common.home;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EEHomePageBuilder {

    private static final Logger s_logger = LogManager.getLogger(EEHomePageBuilder.class);

    public static final String API_KEY_LABEL = "{API_KEY_GIVEN_DURING_REGISTRATION}";
    public static final String API_KEY_PLACEHOLDER = "{Add Your API_KEY}";

    public static boolean isSubscribed(Product product) {
    	try {
			if(AppOffering.isFree() && CloudUtil.isDashboardInstance()) {
				// Free dashboard instances are treated as subscribed to every product
				return Boolean.TRUE;
			}

			List<Product> products = LCFilter.getConfiguredProducts();
			if(products.contains(product)) {
				return Boolean.TRUE;
			} else {
				s_logger.info("License subscription hasn't been purchased for " + product);
			}
		} catch (Exception e) {
			s_logger.error("Failed in isSubscribed: " + ExceptionUtil.getDetails(e));
		}
        return Boolean.FALSE;
    }

    public static String getApiKey() {
    	// Passes a null request to the request-aware overload, so the key lookup runs without any
    	// request context.
    	return getApiKey(null);
    }

	public static String getApiKey(HttpServletRequest request) {
    	try {
    		String apiKey  = APIKeyBuilder.getUserNoKey(request);

    		// An invalid key and a thrown exception both yield API_KEY_PLACEHOLDER, so the caller
    		// sees the same text for either failure.
    		if(!StringUtil.isValid(apiKey)) {
    			return API_KEY_PLACEHOLDER;
    		}
    		return apiKey;
    	} catch (Exception e) {
    		s_logger.error("Failed to retrive API - " + ExceptionUtil.getDetails(e));
    	}
    	return API_KEY_PLACEHOLDER;
    }

}
