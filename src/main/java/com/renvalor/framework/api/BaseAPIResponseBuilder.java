/*
 * Builds BaseJSONResponse answers and renders any answer object. OBJECT returns the object
 * untouched, JSON goes through Gson, and XML is made from that JSON. All error overloads funnel
 * into buildBaseErrorResponse, where a Throwable adds only its message as details.
 */
package com.renvalor.framework.api;

import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.json.XML;

/**
 * Error (and bare success) answers of the API servlets, in the requested form.
 */
public class BaseAPIResponseBuilder {

    public static Object buildErrorResponse(String reason, AcceptType acceptType, String xmlRootElement) {
        return buildErrorResponse(reason, null, acceptType, xmlRootElement);
    }

    public static Object buildErrorResponse(Throwable e, String reason, AcceptType acceptType, String xmlRootElement) {
        return buildErrorResponse(reason, e != null ? e.getMessage() : null, acceptType, xmlRootElement);
    }

    public static Object buildErrorResponse(String reason, String details, AcceptType acceptType, String xmlRootElement) {
        return buildBaseErrorResponse(new BaseJSONResponse(), reason, details, acceptType, xmlRootElement, null);
    }

    /**
     * isSuccess TRUE gives a success answer without fault; null or FALSE a failure with the fault
     * (reason, details).
     */
    public static Object buildBaseErrorResponse(BaseJSONResponse response, String reason, String details,
                                                AcceptType acceptType, String xmlRootElement, Boolean isSuccess) {
        // Only an explicit TRUE counts as success, so the null that the error overloads pass
        // yields a failure with a fault.
        boolean success = Boolean.TRUE.equals(isSuccess);
        response.setIsSuccess(success);
        if (!success) {
            response.setFault(new BaseJSONResponse.Fault(reason, details));
        }
        return render(response, acceptType, xmlRootElement);
    }

    public static Object render(Object response, AcceptType acceptType, String xmlRootElement) {
        if (acceptType == AcceptType.OBJECT) {
            return response;
        }
        // With HTML escaping off, characters such as < stay literal, and NaN or Infinity are
        // written instead of making Gson throw. Null fields, such as an absent fault, are left out
        // because Gson omits nulls by default.
        String json = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create().toJson(response);
        if (acceptType == AcceptType.XML) {
            // XML is derived from the JSON text, so element names follow the field names, wrapped
            // in xmlRootElement.
            return XML.toString(new JSONObject(json), xmlRootElement);
        }
        return json;
    }
}
