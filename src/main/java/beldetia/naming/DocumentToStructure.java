/*
 * Wraps a document string in a MolImporter or a MoleculeImporter of the d2s format, feeding it as
 * UTF-8 bytes. Unless the text starts like HTML or XML, a text/plain content type is put in front
 * of any caller options, so markup handling applies only to input that looks like markup. The two
 * public entry points build the same importer spec and differ only in the importer class they
 * return. The string constants are property names and property values.
 */
package beldetia.naming;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class DocumentToStructure {

    /**
     * Read the document presented by source as plain text or HTML and identify
     * chemical names.
     *
     * @param source The document text to read.
     *
     * @return The <code>MolImporter</code> instance associated with the input.
     *
     */
    public static MolImporter process(String source) {
        return process(source, null);
    }

    /**
     * The spec is d2s, followed by a colon and the options when there are any: plain text with no
     * options gives d2s:content-type=text/plain, with options charset=x it gives
     * d2s:content-type=text/plain,charset=x, and markup with no options gives plain d2s.
     */
    public static MolImporter process(String source, String mimeType) {
        ByteArrayInputStream bais = new ByteArrayInputStream(source.getBytes(IO.UTF8));
        String importerSpec = "d2s";
        if (!looksLikeMarkup(source)) {
            if (mimeType == null) {
                mimeType = "content-type=text/plain";
            } else {
                mimeType = "content-type=text/plain," + mimeType;
            }
        }
        if (mimeType != null) {
            importerSpec += ":" + mimeType;
        }
        try {
            // An IOException is rethrown unchecked, so callers of this in-memory conversion need
            // no catch.
            return new MolImporter(bais, importerSpec, IO.UTF8.name());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    static MoleculeImporter createMoleculeImporter(String source) {
        return createMoleculeImporter(source, null);
    }

    /**
     * Builds the same spec as process but returns the lower-level MoleculeImporter; keep the two
     * spec rules in step when changing either.
     */
    static MoleculeImporter createMoleculeImporter(String source, String mimeType) {
        ByteArrayInputStream bais = new ByteArrayInputStream(source.getBytes(IO.UTF8));
        String importerSpec = "d2s";
        if (!looksLikeMarkup(source)) {
            if (mimeType == null) {
                mimeType = "content-type=text/plain";
            } else {
                mimeType = "content-type=text/plain," + mimeType;
            }
        }
        if (mimeType != null) {
            importerSpec += ":" + mimeType;
        }
        try {
            return new MoleculeImporter(bais, importerSpec, IO.UTF8.name());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Perform some sanity checks to figure out whether the input is HTML.
     * Otherwise the markup handling code has to work for all text documents.
     */
    private static boolean looksLikeMarkup(String source) {
        // Only the very start counts: leading whitespace, <body> or <Html make the input plain
        // text, while <?xml, <!DOCTYPE, <html and <HTML mark it as markup.
        if (!source.startsWith("<")) {
            return false;
        } else if (source.startsWith("<?") || source.startsWith("<!")) {
            return true;
        } else if (source.startsWith("<html") || source.startsWith("<HTML")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * String constant representing document content referenced by a
     * property.
     */
    public static final String SOURCE_TEXT = "text";
    /**
     * These strings are the keys themselves, so changing one changes the key that any reader of
     * the property must use.
     */
    public static final String DOCUMENT = "document";
    public static final String PAGE = "page";
    public static final String CHARACTER = "character";
    public static final String BYTE = "byte";
    public static final String DOC_AUTHOR = "author";
    public static final String DOC_LAST_AUTHOR = "last author";
    public static final String DOC_TITLE = "title";
    public static final String DOC_CREATION_DATE = "creation date";
    public static final String DOC_PATENT_ID = "patent ID";
    public static final String DOC_PATENT_IPC = "IPC";
    public static final String DOC_PATENT_IPCR = "IPCR";
    public static final String DOC_PATENT_ASSIGNEES = "assignees";
    public static final String DOC_PATENT_INVENTORS = "inventors";
    public static final String DOCUMENT_METADATA = "Metadata for the containing document";
    public static final String CONFIDENCE = "confidence";
    public static final String SECTION = "section";
    /**
     * Surrounding text of the mol object section.
     */
    public static final String CONTEXT = "context";
    /**
     * Index of the first character of the mol object in the context string.
     */
    public static final String CONTEXT_INDEX = "context index";
    public static final String TYPE = "type";
    public static final String TYPE_SYSTEMATIC = "systematic";
    public static final String TYPE_COMMON = "common";
    public static final String TYPE_GENERIC = "generic";
    public static final String TYPE_SMILES = "smiles";
    public static final String TYPE_INCHI = "InChI";
    public static final String TYPE_CAS = "CAS#";
    public static final String TYPE_ION = "ion";
    public static final String TYPE_PEPTIDE = "peptide";
    public static final String TYPE_CDX = "cdx";
    public static final String TYPE_MRV = "mrv";
    public static final String TYPE_SYMYX = "symyx";
    public static final String TYPE_OSR = "OSR";
}
