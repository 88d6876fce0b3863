package app.script;

import RenroNex.DataTable;

/**
 * Dialogue text table. The text (and the option list) that a script passes to
 * main_toDialogue / main_toSelectDialogue is a key: its row in /text.db (a
 * DataTable like /allProp.db, key column first, text in column 1) gives the
 * text shown. A key with no row, or no table at all, is shown as it is, so a
 * script may also carry its text inline.
 */
public final class TextTable
{
    private static final String TABLE_FILE = "/text.db";
    private static final int TEXT_COLUMN = 1;
    private static DataTable table;
    private static boolean loaded;
    
    public static String loadName(final String name) {
        if (name == null) {
            return null;
        }
        if (!TextTable.loaded) {
            TextTable.loaded = true;
            try {
                TextTable.table = DataTable.load(TextTable.TABLE_FILE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                TextTable.table = null;
            }
        }
        if (TextTable.table != null) {
            final String[] row = TextTable.table.lookup(name);
            if (row != null && row.length > TextTable.TEXT_COLUMN && row[TextTable.TEXT_COLUMN] != null) {
                return row[TextTable.TEXT_COLUMN];
            }
        }
        return name;
    }
}
