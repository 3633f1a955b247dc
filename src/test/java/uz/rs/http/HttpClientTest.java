/*
 * Starts the signature stub on a free port once for the class and points one shared HttpClient at
 * it. Test signatures are built locally with throwaway self-signed EC keys through BouncyCastle.
 * The tests cover verify, merging two signatures, token generation, routing through a proxy, and
 * how non-200 answers become HttpStatusException. One test uses a separate bare server that
 * replies 503 with no body.
 */
package uz.rs.http;

import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import uz.rs.json.ParsePkcs7;
import uz.rs.stub.SignatureService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpClientTest {
    private static final String DOCUMENT = "{\"doc_num\":\"123\"}";

    private static HttpServer service;

    private static HttpClient client;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 makes the system pick a free port, and the real port is read back from the server
        // address to build the client URL. Both fields are static because @BeforeAll and @AfterAll
        // run once for all tests.
        service = SignatureService.start(0);
        client = new HttpClient(new URL("http://localhost:" + service.getAddress().getPort()));
    }

    @AfterAll
    static void stopService() {
        // A delay of 0 stops the server without waiting for open exchanges.
        service.stop(0);
    }

    /** A Base64 PKCS#7 of the document, signed with a fresh self-signed EC key. */
    private static String sign(String document, String name) throws Exception {
        // Each call makes a new 256-bit EC key pair, so every signer has its own distinct
        // certificate.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
        // Issuer and subject are the same name, making the certificate self-signed. The serial
        // 0xabc is what verifyReturnsDocumentAndSigner expects back as the hex string "abc". The
        // validity runs from now for 86400000 ms, which is one day.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(0xabc),
                new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, keys.getPublic()).build(signer);
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer, cert));
        cms.addCertificate(cert);
        // Passing true encapsulates the document inside the SignedData; the stub reads the signed
        // content from there and rejects a PKCS#7 that has none.
        byte[] der = cms.generate(new CMSProcessableByteArray(document.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        return Base64.getEncoder().encodeToString(der);
    }

    @Test
    void verifyReturnsDocumentAndSigner() throws Exception {
        ParsePkcs7 result = client.verifyPkcs7(sign(DOCUMENT, "Alice"), new HashMap<>());
        assertTrue(result.success);
        assertEquals(DOCUMENT, result.document);
        assertEquals(1, result.signers.size());
        assertEquals("CN=Alice", result.signers.get(0).subject);
        assertEquals("abc", result.signers.get(0).serialNumber);
        assertTrue(result.signers.get(0).verified);
    }

    @Test
    void mergedSignatureVerifiesWithBothSigners() throws Exception {
        String merged = client.mergePkcs7(sign(DOCUMENT, "Alice"), sign(DOCUMENT, "Bob"));
        // The merged Base64 is trimmed before it is sent back to verify.
        ParsePkcs7 result = client.verifyPkcs7(merged.trim(), new HashMap<>());
        assertTrue(result.success);
        assertEquals(DOCUMENT, result.document);
        // The signers of a SignedData are a DER set, so their order is not the order of merging.
        assertEquals(Set.of("CN=Alice", "CN=Bob"), result.signers.stream().map(s -> s.subject).collect(Collectors.toSet()));
        assertTrue(result.signers.stream().allMatch(s -> s.verified));
    }

    @Test
    void generateTokenReturnsToken() throws Exception {
        assertFalse(client.generateToken("api-key").get("token").toString().isEmpty());
    }

    @Test
    void callsGoThroughTheProxy() throws Exception {
        // The host uses the reserved .invalid domain, which does not resolve, so the call can
        // succeed only if it is sent to the proxy, which is the stub service.
        HttpClient proxied = new HttpClient(new URL("http://signature.invalid/"));
        proxied.setProxy(new Proxy(Proxy.Type.HTTP, service.getAddress()));
        assertFalse(proxied.generateToken("api-key").isEmpty());
    }

    @Test
    void badInputRaisesStatusWithMessage() {
        // The stub answers 400 with the exception text as the body, and this checks that the text
        // reaches the exception message.
        HttpStatusException emptyKey = assertThrows(HttpStatusException.class, () -> client.generateToken(""));
        assertEquals(400, emptyKey.getStatusCode());
        assertTrue(emptyKey.getMessage().contains("empty API key"), emptyKey.getMessage());
        // "hello" is valid Base64, so decoding succeeds and the failure comes from CMS parsing,
        // giving "not a PKCS#7" rather than "not Base64".
        String notPkcs7 = Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));
        HttpStatusException bad = assertThrows(HttpStatusException.class,
                () -> client.verifyPkcs7(notPkcs7, new HashMap<>()));
        assertEquals(400, bad.getStatusCode());
        assertTrue(bad.getMessage().contains("not a PKCS#7"), bad.getMessage());
    }

    @Test
    void errorWithoutBodyRaisesStatus() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A response length of -1 sends the headers with no body at all.
        empty.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
        empty.start();
        try {
            HttpClient bare = new HttpClient(new URL("http://localhost:" + empty.getAddress().getPort()));
            // Even with no body to read, the 503 status must still reach the exception.
            assertEquals(503, assertThrows(HttpStatusException.class, () -> bare.generateToken("api-key")).getStatusCode());
        } finally {
            empty.stop(0);
        }
    }
}
