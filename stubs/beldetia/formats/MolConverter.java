/*
 * Stand-in for the structure toolkit's converter command (outside code, replaced here):
 * `OUTFORMAT FILE` reads FILE with format recognition and writes each molecule in OUTFORMAT to
 * standard output.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

public class MolConverter {

    public static void mainWithoutExit(String[] args) throws IOException {
        if (args.length < 2) {
            throw new IllegalArgumentException("Usage: MolConverter OUTFORMAT FILE");
        }
        MolImporter importer = new MolImporter(args[args.length - 1]);
        try {
            MolExporter exporter = new MolExporter(System.out, args[0]);
            for (Molecule m; (m = importer.read()) != null; ) {
                exporter.write(m);
            }
            exporter.close();
        } finally {
            importer.close();
        }
    }
}
