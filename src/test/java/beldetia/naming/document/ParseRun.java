package beldetia.naming.document;

import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;

/**
 * Runs a document through TikaParser as D2S joins them, from the first line behind the licence
 * check, and collects what the parser hands out.
 */
public class ParseRun implements TikaParser.EventHandler {

    public final List<Molecule> molecules = new ArrayList<Molecule>();
    public boolean ended;

    /**
     * Parses with the options given as D2S takes them; the content type comes from the options,
     * as D2S sets it.
     */
    public static ParseRun parse(InputStream in, Metadata metadata, String options) {
        D2S.Options opts = D2SOptionParser.parseOptions(options);
        metadata.set(Metadata.CONTENT_TYPE, opts.contentType);
        ParseRun run = new ParseRun();
        new TikaParser(in, metadata, run, opts).run();
        return run;
    }

    /** A text as D2S(String, Options) hands it on: UTF-8, text/plain. */
    public static ParseRun text(String text, String options) {
        Metadata metadata = new Metadata();
        metadata.set(Metadata.CONTENT_ENCODING, "UTF-8");
        String o = options == null ? "content-type=text/plain" : options + ",content-type=text/plain";
        return parse(new ByteArrayInputStream(text.getBytes(IO.UTF8)), metadata, o);
    }

    /** The "text" property of each molecule, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (Molecule m : molecules) {
            texts.add((String) m.properties().getObject("text"));
        }
        return texts;
    }

    public void foundHit(Molecule hit) {
        molecules.add(hit);
    }

    public void endOfDocument() {
        ended = true;
    }

    public void abort(Throwable cause) {
        throw new AssertionError("parsing aborted", cause);
    }
}
