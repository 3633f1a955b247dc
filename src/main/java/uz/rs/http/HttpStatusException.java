package uz.rs.http;

/**
 * Raised by HttpClient when the service answers with any status other than 200.
 */
public class HttpStatusException extends Exception {
    private final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
