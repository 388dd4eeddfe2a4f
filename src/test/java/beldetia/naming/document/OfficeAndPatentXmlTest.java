/*
 * Tests the reading of structures and names from Office and container files and from US patent
 * grant XML, and checks the events reported by TrivialXMLParser. Inputs are built in memory:
 * molfile and ethanolCdx produce payloads, ole wraps a payload as a single stream in a POIFS file
 * under a storage class ID, and POI or ZipOutputStream packs the results. ParseRun.parse reads the
 * bytes with an option string, and found or events renders the outcome as one string compared
 * whole. Those comparisons therefore also fix the order in which molecules and events are
 * reported.
 */
package beldetia.naming.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/** Structures embedded in Office and container files, and US patent XML. */
public class OfficeAndPatentXmlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are the storage class IDs that ole stamps on an object; the type found prints for each
     * object (cdx, symyx or mrv) follows from the ID.
     */
    private static final String CHEMDRAW = "{41BA6D21-A02E-11CE-8FD9-0020AFD1F20C}";
    private static final String SYMYX = "{0004AFF7-0000-0000-C000-000000000046}";
    private static final String MRV = "{E9C44309-37DA-4892-8D55-349568E1208A}";

    @Test
    public void docxWithChemDrawAndSymyxObjects() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        doc.createParagraph().createRun().setText("Benzene was mixed with acetic acid.");
        byte[] mol = molfile("CC(C)O").getBytes(IO.UTF8);
        // The Symyx stream holds a 4-byte header, then the molfile text from offset 4. Bytes 0 and
        // 1 carry the low 16 bits of the text length, little-endian, and bytes 2 and 3 stay zero,
        // so only lengths up to 65535 are encoded in full.
        byte[] symyx = new byte[mol.length + 4];
        symyx[0] = (byte) mol.length;
        symyx[1] = (byte) (mol.length >> 8);
        System.arraycopy(mol, 0, symyx, 4, mol.length);
        // The stream name differs in case between the two kinds: "CONTENTS" for the ChemDraw
        // object and "Contents" for the Symyx one.
        byte[][] objects = { ole(CHEMDRAW, "CONTENTS", ethanolCdx()), ole(SYMYX, "Contents", symyx) };
        for (int i = 0; i < objects.length; i++) {
            // Each object becomes its own package part, linked from the main document part by an
            // OLE object relationship. Nothing in the body text refers to the objects.
            PackagePartName name = PackagingURIHelper.createPartName("/word/embeddings/oleObject" + (i + 1) + ".bin");
            PackagePart part = doc.getPackage().createPart(name, "application/vnd.openxmlformats-officedocument.oleObject");
            OutputStream out = part.getOutputStream();
            out.write(objects[i]);
            out.close();
            doc.getPackagePart().addRelationship(name, TargetMode.INTERNAL, POIXMLDocument.OLE_OBJECT_REL_TYPE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);

        ParseRun run = ParseRun.parse(new ByteArrayInputStream(out.toByteArray()), new Metadata(), "");
        // Embedded objects come first, in relationship order, labelled by their type because they
        // carry no text. The names from the paragraph follow in reading order.
        assertEquals("[cdx CCO, symyx CC(C)O, Benzene C1=CC=CC=C1, acetic acid C(C)(=O)O]", found(run));
        assertTrue(run.ended);
    }

    /** The other branches of the embedded-document extractor: a raw chemical file and an mrv object. */
    @Test
    public void zipWithRawMolfileAndMrvObject() throws Exception {
        String mrv = MolImporter.importMol("CCO", "smiles").toFormat("mrv");
        byte[] chars = mrv.getBytes("UTF-16LE");
        // The mrv text is stored as UTF-16LE after a 6-byte header. Bytes 4 and 5 hold the
        // character count (not the byte count), little-endian, and bytes 0 to 3 stay zero.
        byte[] contents = new byte[chars.length + 6];
        contents[4] = (byte) mrv.length();
        contents[5] = (byte) (mrv.length() >> 8);
        System.arraycopy(chars, 0, contents, 6, chars.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // The raw molfile in a.mol and the OLE object in b.bin come out in entry order, labelled
        // "mol" and then "mrv".
        zip.putNextEntry(new ZipEntry("a.mol"));
        zip.write(molfile("CC(C)O").getBytes(IO.UTF8));
        zip.putNextEntry(new ZipEntry("b.bin"));
        zip.write(ole(MRV, "Contents", contents));
        zip.close();

        ParseRun run = ParseRun.parse(new ByteArrayInputStream(out.toByteArray()), new Metadata(), "");
        assertEquals("[mol CC(C)O, mrv CCO]", found(run));
    }

    @Test
    public void usPatentXml() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE us-patent-grant SYSTEM \"us-patent-grant-v42-2006-08-23.dtd\" [ ]>\n"
                + "<us-patent-grant lang=\"EN\" file=\"US07731782-20100608.XML\">\n<us-bibliographic-data-grant>\n"
                + "<publication-reference><document-id><country>US</country><doc-number>07731782</doc-number>"
                + "<kind>B2</kind><date>20100608</date></document-id></publication-reference>\n"
                + "<classification-ipc><classification-ipc-primary><ipc>A61K 31/05</ipc></classification-ipc-primary>"
                + "</classification-ipc>\n<parties><applicants><applicant><addressbook><last-name>Smith</last-name>"
                + "<first-name>Anna</first-name><address><city>Boston</city><country>US</country></address>"
                + "</addressbook></applicant></applicants></parties>\n<assignees><assignee><addressbook>"
                + "<orgname>Acme Corp</orgname><address><city>Basel</city><country>CH</country></address>"
                + "</addressbook></assignee></assignees>\n</us-bibliographic-data-grant>\n"
                + "<abstract id=\"abstract\"><p id=\"p-0001\" num=\"0000\">A mixture of toluene and acetone.</p></abstract>\n"
                + "<claims id=\"claims\"><claim id=\"CLM-00001\" num=\"00001\"><claim-text>1. The mixture of claim 1 "
                + "holding benzene.</claim-text></claim>\n<claim id=\"CLM-00002\" num=\"00002\"><claim-text>2. A compound "
                + "of formula <chemistry id=\"CHEM-US-00001\" num=\"00001\"><img file=\"US07731782-20100608-C00001.TIF\"/>"
                + "<chem type=\"mol\" file=\"US07731782-20100608-C00001.MOL\"/></chemistry> in pyridine.</claim-text>"
                + "</claim></claims>\n</us-patent-grant>\n";
        // The MOL file is written next to the XML under the name that the chem element gives, and
        // resourceName carries the XML's path.
        File file = tmp.newFile("US07731782-20100608.XML");
        IO.writeBytes(xml.getBytes(IO.UTF8), file);
        IO.writeBytes(molfile("OC(=O)c1ccccc1").getBytes(IO.UTF8), tmp.newFile("US07731782-20100608-C00001.MOL"));
        Metadata metadata = new Metadata();
        metadata.set("resourceName", file.getPath());

        // The "metadata" option puts the bibliographic fields checked below onto every molecule.
        ParseRun run = ParseRun.parse(new FileInputStream(file), metadata, "content-type=application/xml,metadata");
        List<String> seen = new ArrayList<String>();
        for (Molecule m : run.molecules) {
            String text = (String) m.properties().getObject("text");
            Integer character = (Integer) m.properties().getObject("character");
            // For names, the character property must equal the 1-based index of the text's first
            // occurrence in the XML, or " at N" is appended. The expected list contains no " at",
            // so every name must map back exactly. Structures carry no text and are shown by type
            // and SMILES instead.
            seen.add(m.properties().getObject("section") + ": " + (text == null ? m.properties().getObject("type") + " "
                    + m.toFormat("smiles") : text + (xml.indexOf(text) + 1 == character ? "" : " at " + character)));
            // The patent ID joins country, doc-number, kind and date with hyphens. Inventors are
            // shown as "last, first (city, country)" and assignees as "orgname (city, country)".
            assertEquals("US-07731782-B2-20100608", m.properties().getObject("patent ID"));
            assertEquals("A61K 31/05", m.properties().getObject("IPC"));
            assertEquals("Smith, Anna (Boston, US)", m.properties().getObject("inventors"));
            assertEquals("Acme Corp (Basel, CH)", m.properties().getObject("assignees"));
        }
        // Claim sections are named from the claim's num attribute with its leading zeros dropped,
        // so "00002" gives "claim 2". The embedded structure takes its place between the claim's
        // text names.
        assertEquals("[abstract: toluene, abstract: acetone, claim 1: benzene, claim 2: mol OC(=O)C1=CC=CC=C1, claim 2: pyridine]",
                seen.toString());
    }

    @Test
    public void xmlTextEntitiesAndCdata() throws Exception {
        // The five predefined entities and decimal and hex character references are decoded. An
        // unknown entity, "& b;" and a lone ampersand are passed through as written.
        assertEquals("<a>[x & y < z > \"q\" 'p' \u00e9\u00e9 &foo; & b; &]</a>",
                events("<a>x &amp; y &lt; z &gt; &quot;q&quot; &apos;p&apos; &#233;&#xE9; &foo; & b; &</a>"));
        // CDATA content arrives as its own characters event, unchanged, with no entity decoding
        // and no comment removal, so the element's text comes in three parts.
        assertEquals("<a>[one ][<b>&amp;</b> <!-- c -->][ two]</a>",
                events("<a>one <![CDATA[<b>&amp;</b> <!-- c -->]]> two</a>"));
    }

    @Test
    public void xmlMarkupAndSelfClosingTags() throws Exception {
        // The prolog and the DOCTYPE are skipped even though "]>" appears inside an entity value
        // and a comment. Text outside the root is dropped, and a quoted attribute value may
        // contain ">" in either quote style. A self-closing tag gives both a start and an end
        // event, while processing instructions and comments give none.
        assertEquals("<r><e k=a>b></e><e k=c></e>[t]<f></f></r>",
                events("<?xml version=\"1.0\"?>\n<!DOCTYPE r [ <!ENTITY x \"]>\"> <!-- ] > --> ]>\n"
                        + "outside<r><e k=\"a>b\"/><e k='c' /><?pi x?><!-- <f> -->t<f/></r>tail"));
    }

    @Test
    public void xmlOffsets() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n<r>first <b>second</b>\r\nthird</r>";
        assertEquals("<r>[first  @26 line 2]<b>[second @35 line 2]</b>[\r\nthird @45 line 3]</r>", events(xml, true));
        // a byte order mark is not counted
        assertEquals(events(xml, true), events("\uFEFF" + xml, true));
    }

    /**
     * Molecules with no text property, such as embedded structures, are labelled by their type
     * instead.
     */
    private static String found(ParseRun run) {
        List<String> found = new ArrayList<String>();
        for (Molecule m : run.molecules) {
            String text = (String) m.properties().getObject("text");
            found.add((text != null ? text : m.properties().getObject("type")) + " " + m.toFormat("smiles"));
        }
        return found.toString();
    }

    private static String molfile(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles").toFormat("mol");
    }

    private static byte[] ole(String classId, String stream, byte[] data) throws Exception {
        // Builds an OLE2 file whose root storage carries the class ID and holds one stream with
        // the data.
        POIFSFileSystem fs = new POIFSFileSystem();
        fs.getRoot().setStorageClsid(new ClassID(classId));
        fs.createDocument(new ByteArrayInputStream(data), stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.writeFilesystem(out);
        return out.toByteArray();
    }

    /**
     * Ethanol as a ChemDraw CDX document: the header, then objects (tag, id, properties, 0) of a
     * document, a page and a fragment with three nodes (position, element, hydrogens) and two bonds.
     */
    private static byte[] ethanolCdx() {
        // 256 bytes is enough for this layout. The header takes 28 bytes and the three object
        // openers 18. Each node takes 32 bytes and each bond 24, and the three closing zeros 6,
        // for 196 in all.
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.put("VjCD0100".getBytes(IO.UTF8)).putInt(0x01020304).put(new byte[16]);
        b.putShort((short) 0x8000).putInt(1).putShort((short) 0x8001).putInt(2).putShort((short) 0x8003).putInt(3);
        int[][] nodes = { { 6, 3 }, { 6, 2 }, { 8, 1 } };
        for (int i = 0; i < nodes.length; i++) {
            b.putShort((short) 0x8004).putInt(10 + i);
            // The position property holds two 32-bit values, the second being 20·i shifted left by
            // 16 bits, so the three nodes get distinct coordinates.
            b.putShort((short) 0x0200).putShort((short) 8).putInt(0).putInt((20 * i) << 16);
            // The element values 6, 6 and 8 are the atomic numbers of carbon, carbon and oxygen,
            // and the hydrogen counts 3, 2 and 1 make the chain CH3–CH2–OH.
            b.putShort((short) 0x0402).putShort((short) 2).putShort((short) nodes[i][0]);
            b.putShort((short) 0x042B).putShort((short) 2).putShort((short) nodes[i][1]).putShort((short) 0);
        }
        for (int i = 0; i < 2; i++) {
            b.putShort((short) 0x8005).putInt(20 + i);
            // Bond i joins node 10+i to node 11+i, linking the three nodes in a chain. The short 0
            // that follows closes the bond object.
            b.putShort((short) 0x0604).putShort((short) 4).putInt(10 + i);
            b.putShort((short) 0x0605).putShort((short) 4).putInt(11 + i).putShort((short) 0);
        }
        // These three zeros close the fragment, the page and the document in that order.
        b.putShort((short) 0).putShort((short) 0).putShort((short) 0);
        // Only the bytes actually written, 196 here, are copied out of the larger buffer.
        byte[] cdx = new byte[b.position()];
        System.arraycopy(b.array(), 0, cdx, 0, cdx.length);
        return cdx;
    }

    private static String events(String xml) throws Exception {
        return events(xml, false);
    }

    /** The events of TrivialXMLParser: tags, attribute k, [text], with the text's start and line. */
    private static String events(String xml, final boolean positions) throws Exception {
        final StringBuilder s = new StringBuilder();
        new TrivialXMLParser().parse(new ByteArrayInputStream(xml.getBytes(IO.UTF8)), new DefaultHandler() {
            ExtendedLocator locator;

            public void setDocumentLocator(Locator locator) {
                // The cast requires TrivialXMLParser to hand over an ExtendedLocator, whose
                // character offset the positions rely on.
                this.locator = (ExtendedLocator) locator;
            }

            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                String k = attributes.getValue("k");
                s.append('<').append(qName).append(k == null ? "" : " k=" + k).append('>');
            }

            public void endElement(String uri, String localName, String qName) {
                s.append("</").append(qName).append('>');
            }

            public void characters(char[] ch, int start, int length) {
                s.append('[').append(ch, start, length);
                // The text's start is found by subtracting its length from the end offset the
                // locator reports, and the line is the one where the text ends.
                if (positions)
                    s.append(" @").append(locator.getCharacterOffsetEnd() - length).append(" line ").append(locator.getLineNumber());
                s.append(']');
            }
        }, new Metadata(), new ParseContext());
        return s.toString();
    }
}
