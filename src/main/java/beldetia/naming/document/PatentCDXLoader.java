package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;

/**
 * Loads the structure files that USPTO grant and application XML ships beside the XML file, one for
 * each chemistry element, e.g. US07731782-20100608-C00001.CDX with a .MOL of the same name.
 */
class PatentCDXLoader {

	private static final String[] extensions = { ".CDX", ".cdx", ".MOL", ".mol" };

	private final String patentId;
	private final String resourceName;

	/**
	 * @param patentId
	 *            country-number-kind-date, e.g. "US-07731782-B2-20100608"
	 * @param resourceName
	 *            path of the XML file
	 */
	PatentCDXLoader(String patentId, String resourceName) {
		this.patentId = patentId;
		this.resourceName = resourceName;
	}

	/**
	 * @param num
	 *            the num attribute of the chemistry element, e.g. "00001"
	 * @return the structure, or null when there is no file for it
	 */
	Molecule loadCDX(String num) throws IOException {
		File file = findFile(num);
		if (file == null)
			return null;
		MolImporter importer = new MolImporter(file.getPath());
		try {
			return importer.read();
		} finally {
			importer.close();
		}
	}

	private File findFile(String num) {
		if (patentId == null || resourceName == null)
			return null;
		String[] id = patentId.split("-");
		if (id.length != 4)
			return null;
		File dir = new File(resourceName).getParentFile();
		// Grants leave the kind out of the names (US07731782-20100608-C00001), applications keep it
		// (US20140066063A1-20140306-C00001).
		String[] names = { id[0] + id[1] + "-" + id[3], id[0] + id[1] + id[2] + "-" + id[3] };
		for (String name : names) {
			for (String extension : extensions) {
				File file = new File(dir, name + "-C" + num + extension);
				if (file.isFile())
					return file;
			}
		}
		return null;
	}
}
