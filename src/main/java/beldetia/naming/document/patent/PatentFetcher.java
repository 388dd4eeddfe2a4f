/*
 * Fetches a patent's description and claims from the publication service, addressed by its EPODOC
 * form, and joins them into one string.
 */
package beldetia.naming.document.patent;

import beldetia.naming.util.HTTP;

import java.io.IOException;

public class PatentFetcher {

    /** Base address of the patent publication service; the system property beldetia.patent.service overrides it. */
    private static final String SERVICE = System.getProperty("beldetia.patent.service", "http://ops.epo.org/3.0/rest-services/published-data");

    /**
     * Description is requested before claims; if either read throws, nothing is returned.
     */
    public static String fetch(PatentNumber pn) throws IOException {
        return combine(
                HTTP.readURL(SERVICE + "/publication/epodoc/" + pn.getEPODOC() + "/description"),
                HTTP.readURL(SERVICE + "/publication/epodoc/" + pn.getEPODOC() + "/claims")
        );
    }

    /**
     * Joined with no separator between the two texts.
     */
    private static String combine(String desc, String claims) {
        return desc+claims;
    }

    /**
     * Prints only the description for one fixed number.
     */
    public static void main(String[] args) throws IOException {
        PatentNumber pn = new PatentNumber("WO2013077885");
        String text = HTTP.readURL(SERVICE + "/publication/epodoc/" + pn.getEPODOC() + "/description");
        System.out.println(text);
    }


}
