/*
 * Issues and checks HS256 JWTs for users who passed LDAP login, with the HMAC secret taken from
 * YcSSOConfigLoader.resolveLdapJwtSecret. generateToken builds the claims from LdapConfig and
 * LdapUserDetails, signs them and returns the compact string, or null on any failure.
 * validateToken reverses this and reports one of three outcomes: null for missing input, a missing
 * secret or unexpected errors; an LdapJwtClaims carrying an error message for a known rejection;
 * or filled-in claims. The class is static-only and keeps no state besides its logger.
 */
package com.renvalor.framework.jwt;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.renvalor.framework.entity.LdapConfig;
import com.renvalor.framework.sso.ldap.LdapUserDetails;
import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates and validates HS256 JWTs for LDAP auth. Signs with the secret resolved from config. Claims: sub, exp, iat,
 * iss (if set), aud (if set), custom claims (displayName, userName, email, source).
 */
public final class LdapJwtService {

  private static final Logger s_logger = LogManager.getLogger(LdapJwtService.class);

  private static final String CLAIM_DISPLAY_NAME = "displayName";
  private static final String CLAIM_USER_NAME = "userName";
  private static final String CLAIM_EMAIL = "email";
  private static final String CLAIM_SOURCE = "source";
  private static final String JWT_SIGNATURE_VERIFICATION_FAILED = "JWT signature verification failed.";
  private static final String JWT_TOKEN_EXPIRED = "JWT token expired.";
  private static final String JWT_ISSUER_MISMATCH = "JWT issuer mismatch.";
  private static final String JWT_AUDIENCE_MISMATCH = "JWT audience mismatch.";
  private static final String JWT_INVALID_FORMAT = "Invalid token format. The token may be truncated, malformed, or corrupted. Obtain a new token from the https://{yceash-server}/ldap/token endpoint.";

  private LdapJwtService() {
  }

  /**
   * Generate a signed JWT for the authenticated user using config. Returns null if secret is not configured.
   */
  public static String generateToken(LdapConfig config, LdapUserDetails user) {
    // Null inputs give null without logging, the same result as a missing secret.
    if (config == null || user == null) {
      return null;
    }
    // Generation and validation resolve the secret the same way, so a token verifies only where
    // the same config yields the same secret.
    String secret = YcSSOConfigLoader.resolveLdapJwtSecret(config);
    if (!StringUtil.isValid(secret)) {
      s_logger.error("JWT secret not configured; cannot generate token.");
      return null;
    }
    // getTokenExpiry substitutes 900 when the configured value is null or not positive.
    int expiresInSeconds = config.getTokenExpiry();
    return generateToken(secret, config, user, expiresInSeconds);
  }

  /**
   * Package-private overload that takes the secret and lifetime directly instead of resolving them
   * from config.
   */
  static String generateToken(String secret, LdapConfig config, LdapUserDetails user, int expiresInSeconds) {
    try {
      // The multiplication is done in long, so large lifetimes do not overflow int. For example,
      // 900 seconds adds 900000 ms to the current time.
      JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
          .subject(user.getUsername())
          .issueTime(new Date())
          .expirationTime(new Date(System.currentTimeMillis() + expiresInSeconds * 1000L));

      if (StringUtil.isValid(config.getJwtIssuer())) {
        builder.issuer(config.getJwtIssuer());
      }
      if (StringUtil.isValid(config.getJwtAudience())) {
        builder.audience(Collections.singletonList(config.getJwtAudience()));
      }
      if (StringUtil.isValid(config.getJwtSource())) {
        builder.claim(CLAIM_SOURCE, config.getJwtSource());
      }
      if (StringUtil.isValid(user.getDisplayName())) {
        builder.claim(CLAIM_DISPLAY_NAME, user.getDisplayName());
      }
      if (StringUtil.isValid(user.getEmail())) {
        builder.claim(CLAIM_EMAIL, user.getEmail());
      }
      // The username goes into both sub and userName, but userName is only added when
      // StringUtil.isValid accepts it.
      if (StringUtil.isValid(user.getUsername())) {
        builder.claim(CLAIM_USER_NAME, user.getUsername());
      }

      JWTClaimsSet claimsSet = builder.build();
      SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claimsSet);

      byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
      // MACSigner throws for a secret shorter than 256 bits, which the catch below turns into a
      // null result.
      JWSSigner signer = new MACSigner(secretBytes);
      signedJWT.sign(signer);
      return signedJWT.serialize();
    } catch (Exception e) {
      s_logger.error("Failed to generate JWT - " + ExceptionUtil.getDetails(e));
      return null;
    }
  }

  /**
   * Validate a JWT string using config. Returns claims when valid and not expired, claims carrying an error message for
   * specific failures, null otherwise. A leading 'Bearer ' prefix is stripped.
   */
  public static LdapJwtClaims validateToken(String token, LdapConfig config) {
    // Null is returned here rather than an error claim, so callers cannot tell an absent token
    // apart from a missing config.
    if (!StringUtil.isValid(token) || config == null) {
      return null;
    }
    token = token.trim();
    // The prefix match is case-sensitive and needs exactly one space; it is cut by its 7
    // characters and the rest is trimmed again.
    if (token.startsWith("Bearer ")) {
      token = token.substring(7).trim();
    }
    // Pre-validate: a JWT must have header, payload and signature segments
    if (!isValidJwtFormat(token)) {
      // A structural failure is reported before the secret is resolved, so a malformed token gets
      // the format message even when no secret is configured.
      s_logger.info("JWT token has invalid format (expected header.payload.signature).");
      return new LdapJwtClaims(JWT_INVALID_FORMAT);
    }
    String secret = YcSSOConfigLoader.resolveLdapJwtSecret(config);
    if (!StringUtil.isValid(secret)) {
      s_logger.error("JWT secret not configured; cannot validate token.");
      return null;
    }
    try {
      SignedJWT signedJWT = SignedJWT.parse(token);
      byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
      JWSVerifier verifier = new MACVerifier(secretBytes);
      // The signature is checked before any claim is read, so expiry, issuer and audience are only
      // judged on claims signed with the secret.
      if (!signedJWT.verify(verifier)) {
        s_logger.error(JWT_SIGNATURE_VERIFICATION_FAILED);
        return new LdapJwtClaims(JWT_SIGNATURE_VERIFICATION_FAILED);
      }

      JWTClaimsSet claims = signedJWT.getJWTClaimsSet();
      // A token with no exp claim is treated as expired.
      if (claims.getExpirationTime() == null || claims.getExpirationTime().before(new Date())) {
        s_logger.error(JWT_TOKEN_EXPIRED);
        return new LdapJwtClaims(JWT_TOKEN_EXPIRED);
      }
      // The issuer is only compared when one is configured; otherwise any issuer, or none, passes.
      if (StringUtil.isValid(config.getJwtIssuer()) && !config.getJwtIssuer().equals(claims.getIssuer())) {
        s_logger.error(JWT_ISSUER_MISMATCH);
        return new LdapJwtClaims(JWT_ISSUER_MISMATCH);
      }
      // The audience claim is a list and passes if it contains the configured value anywhere.
      if (StringUtil.isValid(config.getJwtAudience())
          && (claims.getAudience() == null || !claims.getAudience().contains(config.getJwtAudience()))) {
        s_logger.error(JWT_AUDIENCE_MISMATCH);
        return new LdapJwtClaims(JWT_AUDIENCE_MISMATCH);
      }

      String sub = claims.getSubject();
      String displayName = claims.getStringClaim(CLAIM_DISPLAY_NAME);
      String userName = claims.getStringClaim(CLAIM_USER_NAME);
      String email = claims.getStringClaim(CLAIM_EMAIL);
      String source = claims.getStringClaim(CLAIM_SOURCE);
      return new LdapJwtClaims(sub, displayName, userName, email, source);
    } catch (ParseException e) {
      // Parse failures get the same user-facing format message as the pre-check, but are logged at
      // info level.
      s_logger.info("JWT parse failed (invalid format) - " + e.getMessage());
      return new LdapJwtClaims(JWT_INVALID_FORMAT);
    } catch (Exception e) {
      // Any other exception yields null, not an error claim.
      s_logger.error("JWT validation failed - " + ExceptionUtil.getDetails(e));
      return null;
    }
  }

  /**
   * A JWT needs non-empty segments around its first two dots. Rejects truncated or malformed tokens (e.g. missing signature).
   */
  private static boolean isValidJwtFormat(String token) {
    if (!StringUtil.isValid(token)) {
      return false;
    }
    // If there is no dot, firstDot is -1 and the check below fails.
    int firstDot = token.indexOf('.');
    int secondDot = token.indexOf('.', firstDot + 1);
    // For "a.b.c" the dots are at 1 and 3, and 3 is less than 4, so it passes. For "a.b." the
    // second dot is the last character, so it fails. For ".b.c" firstDot is 0, so it fails.
    return firstDot > 0 && secondDot > firstDot && secondDot < token.length() - 1;
  }

}
