/*
 * Runs a localhost HTTP server with three contexts; each one reads the request body as UTF-8 text,
 * passes it to verify, merge or generateToken, and sends back the returned string. Verify and
 * merge use BouncyCastle to decode Base64 DER into CMS SignedData. Verify reports the embedded
 * document and each signer's certificate details as ParsePkcs7 JSON. Merge takes two signatures of
 * identical content, given as A|B, and joins their signers and certificates into one Base64
 * encoding. An IllegalArgumentException becomes status 400 with its message, and any other
 * exception becomes status 500.
 */
package uz.rs.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import uz.rs.Constants;
import uz.rs.json.ParsePkcs7;

/**
 * Stand-in for the remote signature service, which these machines can't reach: an HTTP server on
 * localhost that serves the three paths of Constants and really verifies and merges PKCS#7
 * (CMS SignedData) with BouncyCastle. Bad input is answered 400 with a short message.
 * Start: SignatureService [port] (default 8080; 0 takes a free port).
 */
public class SignatureService {
    private static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Signature service stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(Constants.VERIFY_API, handler(SignatureService::verify));
        server.createContext(Constants.MERGE_API, handler(SignatureService::merge));
        server.createContext(Constants.GENERATE_TOKEN_API, handler(SignatureService::generateToken));
        server.start();
        return server;
    }

    static String verify(String body) throws Exception {
        CMSSignedData cms = parse(body);
        ParsePkcs7 answer = new ParsePkcs7();
        answer.success = !cms.getSignerInfos().getSigners().isEmpty();
        answer.document = new String(content(cms), StandardCharsets.UTF_8);
        answer.signers = new ArrayList<>();
        for (SignerInformation signer : cms.getSignerInfos()) {
            ParsePkcs7.Signer s = new ParsePkcs7.Signer();
            for (Object match : cms.getCertificates().getMatches(signer.getSID())) {
                X509CertificateHolder cert = (X509CertificateHolder) match;
                s.subject = cert.getSubject().toString();
                s.serialNumber = cert.getSerialNumber().toString(16);
                try {
                    s.verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
                } catch (Exception e) {
                    s.verified = false;
                }
            }
            answer.success &= s.verified;
            answer.signers.add(s);
        }
        return JSON.writeValueAsString(answer);
    }

    static String merge(String body) throws Exception {
        int bar = body.indexOf('|');
        if (bar < 0) {
            throw new IllegalArgumentException("merge body must be A|B");
        }
        CMSSignedData a = parse(body.substring(0, bar));
        CMSSignedData b = parse(body.substring(bar + 1));
        byte[] document = content(a);
        if (!Arrays.equals(document, content(b))) {
            throw new IllegalArgumentException("the two signatures are of different documents");
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigners(a.getSignerInfos());
        generator.addSigners(b.getSignerInfos());
        generator.addCertificates(a.getCertificates());
        generator.addCertificates(b.getCertificates());
        CMSSignedData merged = generator.generate(new CMSProcessableByteArray(document), true);
        return Base64.getEncoder().encodeToString(merged.getEncoded("DER"));
    }

    static String generateToken(String apiKey) throws Exception {
        if (apiKey.isBlank()) {
            throw new IllegalArgumentException("empty API key");
        }
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        return JSON.writeValueAsString(Map.of("token", Base64.getUrlEncoder().withoutPadding().encodeToString(token)));
    }

    private static CMSSignedData parse(String base64) {
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not Base64");
        }
        try {
            return new CMSSignedData(der);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a PKCS#7 SignedData");
        }
    }

    private static byte[] content(CMSSignedData cms) {
        if (cms.getSignedContent() == null) {
            throw new IllegalArgumentException("the PKCS#7 holds no signed content");
        }
        return (byte[]) cms.getSignedContent().getContent();
    }

    private interface Call {
        String answer(String body) throws Exception;
    }

    private static HttpHandler handler(Call call) {
        return exchange -> {
            int status = 200;
            String answer;
            try {
                answer = call.answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                status = 400;
                answer = e.getMessage();
            } catch (Exception e) {
                status = 500;
                answer = e.toString();
            }
            reply(exchange, status, answer);
        };
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
