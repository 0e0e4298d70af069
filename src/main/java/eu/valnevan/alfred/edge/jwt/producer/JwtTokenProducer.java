/*
 * Builds signed JWT strings from claim maps and turns them into an authorization header name and
 * value. The algorithm name in the properties decides the key: RSA-family algorithms sign with a
 * private key read from a keystore, and all others sign with an HMAC key made from a configured
 * secret. The constructor validates whichever of the two settings the algorithm needs. After that,
 * each token call resolves the algorithm and the key again.
 */
package eu.valnevan.alfred.edge.jwt.producer;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;
import eu.valnevan.alfred.edge.jwt.config.KeyStoreProperties;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtTokenProducer {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenProducer.class);
    private JwtTokenProperties jwtTokenProperties;

    public JwtTokenProducer(JwtTokenProperties jwtTokenProperties) {
        if (jwtTokenProperties == null) {
            throw new IllegalArgumentException("Argument 'jwtTokenProperties' cannot be null");
        }
        this.jwtTokenProperties = jwtTokenProperties;

        // Checking only the branch the algorithm needs means bad keystore or secret settings fail
        // here rather than on the first token.
        if (SignatureAlgorithm.forName(jwtTokenProperties.getAlgorithm()).getFamilyName().equals("RSA")) {
            jwtTokenProperties.getKeystore().validate();
        } else {
            jwtTokenProperties.validateSecret();
        }

    }

    public JwtTokenProducer(Properties properties, String prefix) {
        this(JwtTokenProperties.fromProperties(properties, prefix));
    }

    public String createJwtToken(Map<String, Object> claims) {
        if (claims == null) {
            throw new IllegalArgumentException("Argument claims cannot be null");
        }
        SignatureAlgorithm algorithm = SignatureAlgorithm.forName(jwtTokenProperties.getAlgorithm());
        // The claims map becomes the whole payload, and compact() returns the dot-joined header,
        // payload and signature.
        return Jwts.builder()
                .signWith(algorithm, resolveSigningKey())
                .setClaims(claims)
                .compact();
    }

    /**
     * For a non-RSA name such as HS256, the secret's UTF-8 bytes are wrapped under the algorithm's
     * JCA name, here HmacSHA256.
     */
    protected Key resolveSigningKey() {
        SignatureAlgorithm algorithm = SignatureAlgorithm.forName(jwtTokenProperties.getAlgorithm());

        if (algorithm.getFamilyName().equals("RSA")) {
            return resolveKeyPair().getPrivate();
        } else {
            return new SecretKeySpec(jwtTokenProperties.getSecret().getBytes(StandardCharsets.UTF_8),
                    algorithm.getJcaName());
        }
    }

    /**
     * The keystore is opened and loaded again on every call, using the platform default store
     * type. One password unlocks both the store and the key entry. The public half of the pair
     * comes from the certificate stored under the same alias.
     */
    protected KeyPair resolveKeyPair() {
        KeyStoreProperties keyStoreProperties = jwtTokenProperties.getKeystore();
        try (InputStream keyStoreInputStream = inputStream(keyStoreProperties.getPath())) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(keyStoreInputStream, keyStoreProperties.getPassword().toCharArray());
            Key key = keystore.getKey(keyStoreProperties.getAlias(), keyStoreProperties.getPassword().toCharArray());
            // A missing alias gives a null key, and a secret-key entry is not a PrivateKey; both
            // reach the exception below.
            if (key instanceof PrivateKey) {
                return new KeyPair(keystore.getCertificate(keyStoreProperties.getAlias()).getPublicKey(),
                        (PrivateKey) key);
            }
            throw new RuntimeException(
                    "Incompatible key found, expected an instance of PrivateKey found: "
                            + (key == null ? null : key.getClass()));
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
            // Checked keystore and I/O failures are rethrown unchecked, so callers of
            // createJwtToken see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    // Absolute paths and file URLs are read from disk, anything else from the classpath
    private InputStream inputStream(String keyStorePropertiesPath) throws FileNotFoundException {
        if (keyStorePropertiesPath.startsWith("file:///")) {
            return new FileInputStream(keyStorePropertiesPath.substring("file://".length()));
        }
        if (keyStorePropertiesPath.startsWith("/")) {
            return new FileInputStream(keyStorePropertiesPath);
        }
        // This is null when no such resource exists. KeyStore.load(null, ...) then makes an empty
        // store, getKey returns null, and the incompatible-key exception above is thrown.
        return getClass().getClassLoader().getResourceAsStream(keyStorePropertiesPath);
    }

    public String getAuthzHeaderName() {
        return jwtTokenProperties.getHeader().getName();
    }

    /**
     * With schema "Bearer", the value is "Bearer " followed by the compact token.
     */
    public String getAuthzHeaderValue(Map<String, Object> claims) {
        String jwt = createJwtToken(claims);
        String schema = jwtTokenProperties.getHeader().getSchema();
        return schema+" "+jwt;
    }

    /**
     * This builds a single-claim token whose only payload entry is the subject.
     */
    public String getAuthzHeaderValue(String username) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", username);
        return getAuthzHeaderValue(claims);
    }
}
