/*
 * Holds the endpoint paths that HttpClient resolves against its base URL, one per operation.
 */
package uz.rs;

public class Constants {
    public static String MERGE_API = "/api/v1/signatures/merge-pkcs7";
    public static String VERIFY_API = "/api/v1/signatures/verify-pkcs7";
    public static String GENERATE_TOKEN_API = "/services/api/v1/backend/generate-token";
}
