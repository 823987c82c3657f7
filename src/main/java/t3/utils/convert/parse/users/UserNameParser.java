package t3.utils.convert.parse.users;

import org.apache.commons.lang3.StringUtils;

import app.utils.document.KeyedDocument;
import t3.utils.convert.DocumentConverter;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonQueryParser;

/**
 * Reads the JSON of a user's document, such as its custom data, as typed by the user.
 */
public class UserNameParser {

    /**
     * @param allowBlank whether blank text stands for an empty document
     */
    public KeyedDocument parse(String src, boolean allowBlank) throws JsonParseException {
        // Blank text with allowBlank still goes to the parser; should the parser return null,
        // fromDocument gives an empty document.
        if (StringUtils.isBlank(src) && !allowBlank) {
            throw new JsonParseException("A document is expected.", null);
        }
        return DocumentConverter.fromDocument(JsonQueryParser.parseFilter(src));
    }
}
