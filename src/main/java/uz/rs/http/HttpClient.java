/*
 * Implements Client over plain HttpURLConnection by posting each request as a raw octet-stream
 * body to a path resolved against a base URL. The static post method opens the connection (through
 * the optional proxy), writes the body, and gathers status code, message and body text into a
 * Result. Each interface method builds its URL, calls post with the instance timeouts and current
 * proxy, throws HttpStatusException for any status other than 200, and converts the body with
 * Jackson. The proxy is the only mutable state; setProxy affects every later call.
 */
package uz.rs.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import uz.rs.Client;
import uz.rs.Constants;
import uz.rs.json.ParsePkcs7;

public class HttpClient implements Client {
    private final URL baseUrl;

    private final Gson gson;

    private final ObjectMapper objectMapper;

    private final int connectionTimeout;

    private final int readTimeout;

    /**
     * When null, post opens a direct connection.
     */
    private Proxy proxy = null;

    /**
     * Defaults are 5000 ms to connect, 30000 ms to read, and a new ObjectMapper.
     */
    public HttpClient(URL baseUrl) {
        this(baseUrl, 5000, 30000, new ObjectMapper());
    }

    public HttpClient(URL baseUrl, int connectionTimeout, int readTimeout, ObjectMapper objectMapper) {
        this.baseUrl = baseUrl;
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .setFieldNamingStrategy(FieldNamingPolicy.IDENTITY)
                .create();
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.objectMapper = objectMapper;
    }

    /**
     * The headers map is iterated, so it must not be null; the body is encoded with the platform
     * default charset.
     */
    public static Result post(URL url, Map<String, String> headers,
                              String request, Proxy proxy, int connectionTimeout,
                              int readTimeout) throws IOException {
        Result r = new Result();
        HttpURLConnection con;
        if (proxy != null) {
            con = (HttpURLConnection) url.openConnection(proxy);
        } else {
            con = (HttpURLConnection) url.openConnection();
        }
        con.setRequestMethod("POST");
        con.setConnectTimeout(connectionTimeout);
        con.setReadTimeout(readTimeout);

        for (String key : headers.keySet()) {
            con.setRequestProperty(key, headers.get(key));
        }
        // Set after the caller's headers, so it replaces any Content-Type the caller passed.
        con.setRequestProperty("Content-Type", "application/octet-stream");
        // Counts encoded bytes, not characters, so a two-byte character such as é adds 2.
        con.setRequestProperty("Content-Length", String.valueOf(request.getBytes().length));

        // Must be enabled before getOutputStream, or the connection refuses to send a body.
        con.setDoOutput(true);

        try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
            out.write(request.getBytes());
            out.flush();

            // Asking for the status sends the request and waits for the server's reply.
            r.responseCode = con.getResponseCode();
            r.responseMessage = con.getResponseMessage();

            StringBuilder sb = new StringBuilder();
            InputStreamReader in;
            // Non-2xx responses carry their body on the error stream, which is null when there is
            // no body
            try {
                in = new InputStreamReader(con.getInputStream());
            } catch (Throwable e) {
                InputStream error = con.getErrorStream();
                in = new InputStreamReader(error != null ? error : InputStream.nullInputStream());
            }
            // readLine drops line terminators and each line gets "\n" back, so a body "ok" becomes
            // "ok\n", CRLF becomes LF, and an empty body stays "".
            BufferedReader br = new BufferedReader(in);
            String text = "";
            while ((text = br.readLine()) != null) {
                sb.append(text).append("\n");
            }
            r.responseBody = sb.toString();
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            con.disconnect();
        }

        return r;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public ParsePkcs7 verifyPkcs7(String signatureString, Map<String, String> headers) throws Exception {
        URL verifyUrl = new URL(this.baseUrl, Constants.VERIFY_API);
        Result r = post(verifyUrl, headers, signatureString, proxy, this.connectionTimeout, this.readTimeout);

        // Only exactly 200 passes; 201 or 204 also throw.
        if (r.responseCode != HttpURLConnection.HTTP_OK) {
            throw new HttpStatusException(r.responseCode, r.responseMessage + ": " + r.responseBody);
        }
        return objectMapper.readValue(r.responseBody, ParsePkcs7.class);
    }

    @Override
    public String mergePkcs7(String pkcs7A, String pkcs7B) throws Exception {
        URL mergeUrl = new URL(this.baseUrl, Constants.MERGE_API);
        Map<String, String> headers = new HashMap<>();

        // Both signatures travel in one body separated by "|", e.g. "A" and "B" become "A|B".
        String pkcs7 = pkcs7A + "|" + pkcs7B;
        Result r = post(mergeUrl, headers, pkcs7, proxy, this.connectionTimeout, this.readTimeout);

        if (r.responseCode != HttpURLConnection.HTTP_OK) {
            throw new HttpStatusException(r.responseCode, r.responseMessage + ": " + r.responseBody);
        }
        return objectMapper.convertValue(r.responseBody, String.class);
    }

    @Override
    public Map<String, Object> generateToken(String apiKey) throws Exception {
        URL authUrl = new URL(this.baseUrl, Constants.GENERATE_TOKEN_API);
        Map<String, String> headers = new HashMap<>();

        // The key itself is the entire request body and no extra headers are sent.
        Result r = post(authUrl, headers, apiKey, proxy, this.connectionTimeout, this.readTimeout);

        if (r.responseCode != HttpURLConnection.HTTP_OK) {
            throw new HttpStatusException(r.responseCode, r.responseMessage + ": " + r.responseBody);
        }

        // The JSON object becomes an untyped map; a body that is not a JSON object makes readValue
        // throw.
        return objectMapper.readValue(r.responseBody, Map.class);
    }

    /**
     * Plain holder filled by post; responseBody is set whenever post returns normally.
     */
    public static class Result {
        public int responseCode;
        public String responseMessage;
        public String responseBody;
    }
}
