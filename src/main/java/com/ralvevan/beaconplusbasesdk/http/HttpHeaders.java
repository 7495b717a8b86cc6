package com.ralvevan.beaconplusbasesdk.http;

import com.ralvevan.beaconplusbasesdk.utils.Utilities;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Signature rules of the signed calls. A request carries X_AUTHORIZATION
 * "RALVEVAN:&lt;id&gt;:&lt;signature&gt;" and X_DATE, the millisecond timestamp that was signed, where
 * signature = calculateHMAC(getSignatureString(sortParameters(params), date, method, name),
 * calculateHMAC(key, date)).</p>
 */
public class HttpHeaders {

    public static final String X_AUTHORIZATION = "X_AUTHORIZATION";
    public static final String X_DATE = "X_DATE";
    public static final String AUTHORIZATION_PREFIX = "RALVEVAN";

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private HttpHeaders() {}

    /**
     * URL-encoded pairs in key order, joined with &amp;: {b=2, a=1} gives "a=1&amp;b=2".
     */
    public static String sortParameters(Map<String, String> parameters) {
        return Utilities.encodeUrl(new TreeMap<>(parameters));
    }

    /**
     * One line each: method, name, date, sorted parameters.
     */
    public static String getSignatureString(String sortedParameters, String date, String method, String name) {
        return method + "\n" + name + "\n" + date + "\n" + sortedParameters;
    }

    /**
     * HMAC-SHA256 of data under key, as upper-case hex.
     */
    public static String calculateHMAC(String data, String key) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
            return Utilities.bytesToHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage(), e);
        }
    }
}
