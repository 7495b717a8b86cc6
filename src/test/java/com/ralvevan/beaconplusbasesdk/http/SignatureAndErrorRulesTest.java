/*
 * Checks the pure helpers behind the signed HTTP calls: HttpHeaders' parameter sorting, signature
 * string and HMAC. It also checks how SDKErrorBuilder maps server error texts and unreadable
 * responses to SDK error codes.
 */
package com.ralvevan.beaconplusbasesdk.http;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signature rules of the signed calls, and the mapping of server refusals to error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureAndErrorRulesTest {

    @Test
    public void parametersAreEncodedAndSortedByKey() {
        Map<String, String> params = new HashMap<>();
        params.put("status", "1");
        params.put("deploymentIds", "101,102");
        params.put("appSecret", "a b");
        // Keys sort alphabetically and values are form-encoded, a space to + and a comma to %2C;
        // an empty map gives an empty string.
        assertEquals("appSecret=a+b&deploymentIds=101%2C102&status=1", HttpHeaders.sortParameters(params));
        assertEquals("", HttpHeaders.sortParameters(new HashMap<>()));
    }

    @Test
    public void signatureStringAndHmacFollowTheRules() throws Exception {
        // The signature string joins method, path, timestamp and sorted parameters with newlines;
        // the HMAC comes back as uppercase hex.
        assertEquals("GET\nforward\n1700000000000\nappSecret=s", HttpHeaders.getSignatureString("appSecret=s", "1700000000000", "GET", "forward"));
        // the widely published HMAC-SHA256 example, key "key"
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8",
                HttpHeaders.calculateHMAC("The quick brown fox jumps over the lazy dog", "key"));
    }

    private static int code(String errorText) throws Exception {
        // Puts the text in the error field of a JSON body, as a server refusal arrives.
        return SDKErrorBuilder.parseNetworkError(new JSONObject().put("error", errorText));
    }

    @Test
    public void serverRefusalsMapToTheirCodes() throws Exception {
        // Known refusal texts map to their codes, and any other text to 2201.
        assertEquals(2102, code("Authentication Failed: Signature not matching"));
        assertEquals(2102, code("Authentication Failed: Application details invalid"));
        assertEquals(2104, code("Authentication Failed: Request Expired"));
        assertEquals(2402, code("Deployments not enabled for Service 999"));
        assertEquals(2201, code("Something else"));
        // The cast picks the NetworkResponse overload for null, and its result goes through the
        // JSON overload; a missing response and a non-JSON body both end as 2201.
        assertEquals(2201, SDKErrorBuilder.parseNetworkError(SDKErrorBuilder.parseNetworkError((NetworkResponse) null)));
        NetworkResponse notJson = new NetworkResponse("<html>".getBytes(StandardCharsets.UTF_8));
        assertEquals(2201, SDKErrorBuilder.parseNetworkError(SDKErrorBuilder.parseNetworkError(notJson)));
    }
}
