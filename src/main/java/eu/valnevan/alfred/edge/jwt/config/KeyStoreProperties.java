/*
 * Holds the keystore path, password and alias, and checks that each one is present when validate
 * is called.
 */
package eu.valnevan.alfred.edge.jwt.config;

public class KeyStoreProperties {

    private String path;
    private String password;
    private String alias;

    /**
     * The checks run in field order, so only the first missing value is reported.
     */
    public void validate() {
        requireText(path, "path");
        requireText(password, "password");
        requireText(alias, "alias");
    }

    /**
     * This is package-private so JwtTokenProperties can reuse the same null-or-empty rule for its
     * secret.
     */
    static void requireText(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Property '" + name + "' cannot be null or empty");
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
