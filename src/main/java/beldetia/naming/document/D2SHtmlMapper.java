package beldetia.naming.document;

import org.apache.tika.parser.html.DefaultHtmlMapper;

public class D2SHtmlMapper extends DefaultHtmlMapper {

    /**
     * Maps the upper-case {@code SUB} element to {@code sub}; all other
     * elements are mapped as by the default mapper.
     *
     * @param element the element name.
     *
     * @return the mapped element name.
     */
    @Override
    public String mapSafeElement(final String element) {
        // Case-sensitive: only exactly "SUB" is remapped; other spellings go to the default
        // mapper.
        if (element.equals("SUB"))
            return "sub";

        return super.mapSafeElement(element);
    }
}
