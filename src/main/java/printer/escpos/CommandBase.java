/*
 * Base class holding transport settings and content text, plus a helper that parses
 * comma-separated integers.
 */
package printer.escpos;

import java.util.StringTokenizer;
import jpos.connection.BaseTransport;

public abstract class CommandBase {

    public BaseTransport settings = null;
    public String content = null;

    public CommandBase() {
        content="";
    }
    /**
     * Tokens are trimmed and empty ones are skipped, so "3, 5,,7" gives {3, 5, 7}; a non-numeric
     * token throws NumberFormatException.
     */
    public static int[] parseIntList(String values) {
        StringTokenizer ls_temp = new StringTokenizer(values, ",");
        int[] lba_result = new int[ls_temp.countTokens()];
        int li_i = 0;
        while (ls_temp.hasMoreTokens())
            lba_result[li_i++] = Integer.parseInt(ls_temp.nextToken().trim());
        return lba_result;
    }
}
