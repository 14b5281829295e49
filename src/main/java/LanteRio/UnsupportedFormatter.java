/*
 * Rejects every format request by throwing a QueryException tagged with this class's name.
 */
package LanteRio;

public class UnsupportedFormatter extends BaseFormatter implements Formatter {

    @Override
    public String format(String string, String[] params) throws QueryException {
        throw new QueryException(StringUtil.className(this), "This formatter is not supported.");
    }

}
