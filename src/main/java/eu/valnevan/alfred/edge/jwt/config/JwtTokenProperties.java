/*
 * Holds the settings for signing JWTs: the algorithm, a shared secret, the keystore location and
 * credentials, and the authorization header name and schema. fromProperties fills a new instance
 * from keys under a caller-given prefix. Only the header keys fall back to defaults; any other
 * missing key stays null. The keystore and header objects are created once and changed in place
 * through their getters. Nothing is checked on load, so callers must run validateSecret or the
 * keystore's validate before use.
 */
package eu.valnevan.alfred.edge.jwt.config;

import java.util.Properties;

public class JwtTokenProperties {

    private String algorithm;
    private String secret;
    private final KeyStoreProperties keystore = new KeyStoreProperties();
    private final Header header = new Header();

    /**
     * For example, with the prefix "edge.jwt" the secret is read from "edge.jwt.secret" and the
     * keystore alias from "edge.jwt.keystore.alias".
     */
    public static JwtTokenProperties fromProperties(Properties properties, String prefix) {
        JwtTokenProperties jwtTokenProperties = new JwtTokenProperties();
        jwtTokenProperties.setAlgorithm(properties.getProperty(prefix + ".algorithm"));
        jwtTokenProperties.setSecret(properties.getProperty(prefix + ".secret"));
        KeyStoreProperties keystore = jwtTokenProperties.getKeystore();
        keystore.setPath(properties.getProperty(prefix + ".keystore.path"));
        keystore.setPassword(properties.getProperty(prefix + ".keystore.password"));
        keystore.setAlias(properties.getProperty(prefix + ".keystore.alias"));
        Header header = jwtTokenProperties.getHeader();
        // The current value is passed as the fallback, so an absent key keeps "Authorization" or
        // "Bearer", or whatever a setter stored earlier.
        header.setName(properties.getProperty(prefix + ".header.name", header.getName()));
        header.setSchema(properties.getProperty(prefix + ".header.schema", header.getSchema()));
        return jwtTokenProperties;
    }

    /**
     * This throws IllegalArgumentException naming "secret" when the secret is null or "".
     */
    public void validateSecret() {
        KeyStoreProperties.requireText(secret, "secret");
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public KeyStoreProperties getKeystore() {
        return keystore;
    }

    public Header getHeader() {
        return header;
    }

    public static class Header {

        private String name = "Authorization";
        private String schema = "Bearer";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }
    }
}
