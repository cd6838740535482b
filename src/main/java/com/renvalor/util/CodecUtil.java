/*
 * Provides small string-encoding helpers. Base64 encoding and decoding use Guava's URL-safe
 * alphabet over UTF-8 bytes, MD5 hex digests come from commons-codec, and a regex tests for
 * standard Base64 shape. Input that StringUtil.isValid rejects gives null or false instead of an
 * exception, except in decoding, which has no such guard.
 */
package com.renvalor.util;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {
  
  /**
   * Output uses '-' and '_' in place of '+' and '/', so it can sit in URLs and file names.
   */
  public static String base64Encode(final String toEncode) {
    if (!StringUtil.isValid(toEncode)) {
      return null;
    }
    final BaseEncoding encoding = BaseEncoding.base64Url();        
    return encoding.encode(toEncode.getBytes(Charsets.UTF_8));
  }

  /**
   * Malformed input surfaces as an exception to the caller because no validity check runs first.
   */
  public static String base64Decode(final String toDecode) throws Exception {
    final BaseEncoding encoding = BaseEncoding.base64Url();    
    return new String(encoding.decode(toDecode), "utf-8");    
  }
  
  public static String md5Hex(String message) {
    if (!StringUtil.isValid(message)) {
      return null;
    }
    return DigestUtils.md5Hex(message);
 }
  
  public static void main(String [] args) throws Exception{
    new ArrayList<String>(3);    
    final String v1 = new String("Hello World");
    final String v2 = new String("Hello World");
    
        
    System.out.println(v1.equals(v2));
    System.out.println(v1 == v2);
    System.out.println("Decoded1:" + base64Decode("c2hhcmVkLzIwMjEvMDkvMTMvLS1IZWFwTm9kZTEudHh0LS0xMS01Ny0xMg=="));
    System.out.println("8762:"+ base64Encode("archived/2021/09/27/--gc-2021-09-23_20-49-31.log.1.current.gz--22-11-42"));
    Calendar cal = Calendar.getInstance();
    System.out.println("Calendar Timezone: " + cal.getTimeZone());
    Date currDate = new Date();
    System.out.println("Calendar Timezone: " + currDate.getHours());
    
  }
  
  /**
   * Only the standard '+' and '/' alphabet is accepted, so a result of base64Encode that contains
   * '-' or '_' does not match here.
   */
  public static boolean isBase64(String encodedString) {
    if(!StringUtil.isValid(encodedString)) {
      return Boolean.FALSE;
    }
    // The input is any number of 4-character groups plus an optional padded tail, so "TWE="
    // matches with zero full groups and a 3-character tail.
    String regxPattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$";
    Pattern pattern = Pattern.compile(regxPattern);
    Matcher matcher = pattern.matcher(encodedString);
    return matcher.matches();
  }
}
