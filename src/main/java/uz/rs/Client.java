/*
 * Declares three remote signature operations: verifying a PKCS#7 signature, merging two
 * signatures, and obtaining a token.
 */
package uz.rs;

import java.util.Map;

import uz.rs.json.ParsePkcs7;

public interface Client {
    ParsePkcs7 verifyPkcs7(String signatureString, Map<String, String> headers) throws Exception;

    String mergePkcs7(String pkcs7A, String pkcs7B) throws Exception;

    Map<String, Object> generateToken(String key) throws Exception;
}
