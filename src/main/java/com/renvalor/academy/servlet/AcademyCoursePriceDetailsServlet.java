/*
 * Servlet that answers GET and POST alike with a JSON course price quote, built from the request's
 * JSON body. An encrypted "q" flag, if it matches, yields a fixed offer; otherwise an encrypted
 * "ad" discount yields a listed discount or a flat default. Without either, the quote comes from
 * the parity response through AcademyUtil. Every path fills one Response, which the finally block
 * serializes with Gson to the output stream. In test mode the body is not read and the parity data
 * comes from TContext.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.academy.util.AcademyUtil;
import com.renvalor.entity.Response;
import com.renvalor.util.AESUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AcademyCoursePriceDetailsServlet extends HttpServlet {

  protected static final Logger s_logger = LogManager.getLogger(AcademyCoursePriceDetailsServlet.class);
  
  /**
   * Sent only when doProcess catches an exception, together with a false status.
   */
  public static final String FAILED_MSG = "Sorry! Failed to get course price.";

  /**
   * Compared case-insensitively with the decrypted "q" value.
   */
  public static final String IS_NEWS_OFFER_FLAG = "isNews=true";

  /**
   * Exceptions escaping doProcess, such as an IOException from the output stream, are only logged
   * here; no status or body is set.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    try {
      doProcess(request, response);
    } catch (Exception e) {
      s_logger.error("Failed to get course price details - " + ExceptionUtil.getDetails(e));
    }
  }

  /**
   * Same handling as doGet, so both verbs read their input from the request body.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    try {
      doProcess(request, response);
    } catch (Exception e) {
      s_logger.error("Failed to get course price details - " + ExceptionUtil.getDetails(e));
    }
  }

  /**
   * The stream is taken before the try so the finally block can write it; each early return inside
   * the try still reaches finally, so the Response is printed once.
   */
  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {

    ServletOutputStream output = response.getOutputStream();
    response.setContentType("application/json");
    Gson gson = new Gson();
    Response res = new Response();
    try {

      // Stays empty in test mode, where neither "q" nor "ad" is read.
      JSONObject payload = new JSONObject();

      if(!TContext.isTest()){
        // A body that is not a JSON object throws here and ends in the outer catch with
        // FAILED_MSG.
        payload = new JSONObject(HTTPRequestReader.readRequestBody(request));

        // "q" carries the encrypted news offer flag
        String encodedParam = payload.optString("q");

        if (StringUtil.isValid(encodedParam)) {
          // A decryption or decoding failure here is not caught locally and ends in the outer
          // catch, unlike the "ad" branch, which falls back to the default price.
          String decrypted = AESUtil.decrypt(CodecUtil.base64Decode(encodedParam), "<AES_KEY_PLACEHOLDER>");
          if (IS_NEWS_OFFER_FLAG.equalsIgnoreCase(decrypted)) {
            JSONObject obj = new JSONObject();
            obj.put("discountPercentage", 50);
            obj.put("discountPrice", 100);
            obj.put("couponCode", "NEWSOFFER");
            obj.put("country", "India");

            res.setResults(obj.toString());
            res.setStatus(Boolean.TRUE);
            res.setRedirectTo("./ac-course-java-performance.jsp");
            // stop here (don’t call getParityResponse)
            return;
          }
        }

        // "ad" carries an encrypted discount percentage: 20, 30, 40, 50 or 60
        String adParam = payload.optString("ad");
        // Once "ad" is present, the parity lookup is never reached: the result is either a listed
        // discount or the default quote.
        if (StringUtil.isValid(adParam)) {
          try {
            String decryptedAd = AESUtil.decrypt(CodecUtil.base64Decode(adParam), "<AES_KEY_PLACEHOLDER>");
            // For example "30" gives discount 30 and coupon "AD30"; "35" parses but is not listed,
            // so it falls through to the default.
            int discount = Integer.parseInt(decryptedAd);

            if (discount == 20 || discount == 30 || discount == 40 || discount == 50 || discount == 60) {
              int price = AcademyUtil.getDiscountedPrice(discount);

              JSONObject obj = new JSONObject();
              obj.put("discountPercentage", discount);
              obj.put("discountPrice", price);
              obj.put("couponCode", "AD" + discount);
              obj.put("country", "India");

              res.setResults(obj.toString());
              res.setStatus(Boolean.TRUE);
              res.setRedirectTo("./ac-course-java-performance.jsp");
              return;
            }
          } catch (Exception e) {
            // Catches decryption failures and NumberFormatException from a non-numeric value.
            s_logger.error("Invalid or corrupted 'ad' param, defaulting to $300 - " + e.getMessage());
          }

          // fallback to default $300 if invalid, unsupported or corrupted
          setDefault300Response(res);
          return;
        }
      }

      // Default flow: call parity API
      JSONObject parityDealsResponse =
          !TContext.isTest() ? AcademyUtil.getParityResponse(request, payload) : new JSONObject(TContext.getTestParityDealResponse());
      
      // Status is false with no message or results; finally still writes it.
      if (parityDealsResponse == null) {
        res.setStatus(Boolean.FALSE);
        return;
      }
      int discountPercentage = AcademyUtil.getDiscountedPercentage(parityDealsResponse);
      // Uses the same getDiscountedPrice as the "ad" branch, so a given percentage maps to one
      // price on both paths.
      int discountPrice = AcademyUtil.getDiscountedPrice(discountPercentage);
      String couponCode = AcademyUtil.getCouponCode(parityDealsResponse);
      String country = AcademyUtil.getCountry(parityDealsResponse);

      JSONObject obj = new JSONObject();
      obj.put("discountPercentage", discountPercentage);
      obj.put("discountPrice", discountPrice);
      obj.put("couponCode", couponCode);
      obj.put("country", country);

      res.setResults(obj.toString());
      res.setStatus(Boolean.TRUE);
      res.setRedirectTo("./ac-course-java-performance.jsp");

    } catch (Exception e) {
      s_logger.error("Failed to get course price details - " + ExceptionUtil.getDetails(e));
      res.setStatus(Boolean.FALSE);
      res.setMessage(FAILED_MSG);
    } finally {
      output.print(gson.toJson(res));
      output.flush();
    }

  }

  /**
   * Fixed quote of 0 percent, price 300, coupon "AD0", still with a true status.
   */
  private void setDefault300Response(Response res) {
      JSONObject obj = new JSONObject();
      obj.put("discountPercentage", 0);
      obj.put("discountPrice", 300);
      obj.put("couponCode", "AD0");
      obj.put("country", "India");

      res.setResults(obj.toString());
      res.setStatus(Boolean.TRUE);
      res.setRedirectTo("./ac-course-java-performance.jsp");
}
}
