/*
 * Tests JwtTokenProducer through two configuration styles: HS256 with a shared secret, and RS256
 * with a PKCS12 keystore named "jwt.p12" on the test classpath. Each token is checked by parsing
 * it with a jjwt parser and a known key, and then reading back a claim. The tests also check that
 * settings loaded from a prefixed Properties object give the same header as settings built in
 * code. Another test expects missing settings to fail at construction, except a missing keystore
 * file, which fails only when a token is created.
 */
package eu.valnevan.alfred.edge.jwt.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.file.Paths;
import java.security.Key;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class JwtTokenProducerTest {

    /**
     * HS256 in jjwt needs a key of at least 256 bits, and this ASCII string is 39 bytes long.
     */
    private static final String SECRET = "a-secret-of-at-least-32-bytes-for-hs256";

    private static JwtTokenProperties hmac() {
        JwtTokenProperties properties = new JwtTokenProperties();
        properties.setAlgorithm("HS256");
        properties.setSecret(SECRET);
        return properties;
    }

    private static JwtTokenProperties rsa(String path) {
        JwtTokenProperties properties = new JwtTokenProperties();
        properties.setAlgorithm("RS256");
        properties.getKeystore().setPath(path);
        properties.getKeystore().setPassword("changeit");
        properties.getKeystore().setAlias("jwt");
        return properties;
    }

    /**
     * parseClaimsJws throws if the signature does not match the key, so getting a body back proves
     * the token was signed with that key.
     */
    private static Claims verify(String token, Key key) {
        return Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(token).getBody();
    }

    @Test
    void signsClaimsWithHmacSecret() {
        String token = new JwtTokenProducer(hmac()).createJwtToken(Map.of("role", "admin"));

        assertEquals("admin", verify(token, Keys.hmacShaKeyFor(SECRET.getBytes())).get("role"));
    }

    @Test
    void signsClaimsWithKeystoreOnClasspathByAbsolutePathAndByFileUrl() throws Exception {
        // The public key is taken from the producer's own key pair loaded by classpath name. It is
        // then the one verification key for all three path forms, so each form must load the same
        // keystore entry.
        Key certificateKey = new JwtTokenProducer(rsa("jwt.p12")).resolveKeyPair().getPublic();
        // This turns the classpath resource URL into a plain file-system path.
        String file = Paths.get(getClass().getResource("/jwt.p12").toURI()).toString();
        for (String path : List.of("jwt.p12", file, "file://" + file)) {
            String token = new JwtTokenProducer(rsa(path)).createJwtToken(Map.of("sub", "bob"));

            assertEquals("bob", verify(token, certificateKey).getSubject());
        }
    }

    @Test
    void buildsAuthorizationHeaderFromClaimsAndFromUserName() {
        JwtTokenProducer producer = new JwtTokenProducer(hmac());
        String expected = "Bearer " + producer.createJwtToken(Map.of("sub", "carol"));

        assertEquals("Authorization", producer.getAuthzHeaderName());
        // Tokens are compared as strings, so this relies on the same claims always giving an
        // identical token.
        assertEquals(expected, producer.getAuthzHeaderValue(Map.of("sub", "carol")));
        // The user-name overload is expected to match a claims map holding only "sub".
        assertEquals(expected, producer.getAuthzHeaderValue("carol"));
    }

    @Test
    void readsSettingsUnderPrefixFromProperties() {
        Properties properties = new Properties();
        properties.setProperty("edge.jwt.secret", SECRET);
        properties.setProperty("edge.jwt.keystore.path", "jwt.p12");
        properties.setProperty("edge.jwt.keystore.password", "changeit");
        properties.setProperty("edge.jwt.keystore.alias", "jwt");
        properties.setProperty("edge.jwt.header.name", "X-Auth");
        properties.setProperty("edge.jwt.header.schema", "Token");
        // One Properties object holds both the secret and the keystore entries, so setting only
        // the algorithm switches which key the producer uses. Each round compares against a
        // producer built from the in-code settings.
        for (JwtTokenProperties inCode : List.of(hmac(), rsa("jwt.p12"))) {
            properties.setProperty("edge.jwt.algorithm", inCode.getAlgorithm());
            JwtTokenProducer producer = new JwtTokenProducer(properties, "edge.jwt");

            assertEquals("X-Auth", producer.getAuthzHeaderName());
            assertEquals("Token " + new JwtTokenProducer(inCode).createJwtToken(Map.of("sub", "dave")),
                    producer.getAuthzHeaderValue("dave"));
        }
    }

    @Test
    void refusesMissingSettingsAndClaims() {
        // The cast picks the JwtTokenProperties constructor rather than the Properties one.
        assertThrows(IllegalArgumentException.class, () -> new JwtTokenProducer((JwtTokenProperties) null));
        assertThrows(IllegalArgumentException.class, () -> new JwtTokenProducer(hmac()).createJwtToken(null));

        JwtTokenProperties emptySecret = hmac();
        emptySecret.setSecret("");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new JwtTokenProducer(emptySecret))
                .getMessage().contains("secret"));

        JwtTokenProperties noAlias = rsa("jwt.p12");
        noAlias.getKeystore().setAlias(null);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new JwtTokenProducer(noAlias))
                .getMessage().contains("alias"));

        // Construction succeeds with an absent keystore file, so the keystore path is not resolved
        // until a token is signed, even with empty claims.
        JwtTokenProducer noKeystore = new JwtTokenProducer(rsa("missing.p12"));
        assertTrue(assertThrows(RuntimeException.class, () -> noKeystore.createJwtToken(Map.of()))
                .getMessage().startsWith("Incompatible key found"));
    }
}
