/*
 * Stand-in for the licence check (outside code, replaced here). No licence can be had here:
 * every check refuses. No key, setting or class lets it pass.
 */
package beldetia.license;

public class LicenseHandler {

    private static final LicenseHandler instance = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return instance;
    }

    /**
     * @throws LicenseException always, naming the product
     */
    public void checkLicense(String product) {
        throw new LicenseException(product);
    }

    public static class LicenseException extends RuntimeException {

        LicenseException(String product) {
            super("No valid licence for " + product);
        }
    }
}
