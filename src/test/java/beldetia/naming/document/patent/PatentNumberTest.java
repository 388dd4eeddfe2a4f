package beldetia.naming.document.patent;

import beldetia.naming.document.ParseRun;
import beldetia.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Patent numbers are fetched from the patent service (here its stand-in on loopback).
 * D2S resolves them only behind the licence check, so the test starts at PatentFetcher.
 */
public class PatentNumberTest {

    private static final String DESCRIPTION = "The description teaches that 2-chloropyridine reacts.\n";
    private static final String CLAIMS = "1. A process in which 4-methylphenol is heated.\n";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static PatentServiceStandIn service;

    @BeforeClass
    public static void startService() throws IOException {
        store("US7731782", "description", DESCRIPTION);
        store("US7731782", "claims", CLAIMS);
        store("WO2013077885", "description", "Description of WO2013077885.\n");
        service = PatentServiceStandIn.start(0, folder.getRoot());
        // PatentFetcher reads the address once, when it is loaded
        System.setProperty("beldetia.patent.service", service.getBaseAddress());
    }

    private static void store(String number, String part, String text) throws IOException {
        File dir = new File(folder.getRoot(), number);
        dir.mkdirs();
        IO.writeBytes(text.getBytes(IO.UTF8), new File(dir, part + ".txt"));
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Test
    public void fetchesAndSearchesPatent() throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            PatentFetcher.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("Description of WO2013077885."));

        String text = PatentFetcher.fetch(new PatentNumber("US7731782 B2"));
        assertTrue(text, text.contains(DESCRIPTION) && text.contains(CLAIMS));
        List<String> found = ParseRun.text(text, null).texts();
        assertTrue(found.toString(), found.contains("2-chloropyridine") && found.contains("4-methylphenol"));
    }

    @Test
    public void unknownNumberFails() {
        try {
            PatentFetcher.fetch(new PatentNumber("US1234567 B2"));
            fail("an unknown number must give an IOException");
        } catch (IOException expected) {
            // D2S then parses the input as it is
        }
    }

    @Test
    public void numberSyntax() {
        // The service is asked for country and number; the kind code, with or without a space,
        // and whitespace around the number (a stream ending in a newline) are dropped.
        assertEquals("US7731782", new PatentNumber("US7731782 B2").getEPODOC());
        assertEquals("WO2013101679", new PatentNumber("WO2013101679A1").getEPODOC());
        assertEquals("EP1234567", new PatentNumber("EP1234567").getEPODOC());
        assertEquals("US7731782", new PatentNumber(" US7731782 B2\r\n").getEPODOC());
        assertEquals("EP1234567", new PatentNumber("EP1234567 B").getEPODOC());
        // Anything else is not a number, so D2S parses the input as it is.
        for (String s : new String[] {"us7731782 b2", "U7731782 B2", "USA7731782", "US B2",
                "US7731782 B22", "US7731782 B2 x", "US 7731782", "ethanol"}) {
            PatentNumber pn = new PatentNumber(s);
            assertFalse(s, pn.hasValidSyntax());
            assertNull(s, pn.getEPODOC());
        }
    }
}
