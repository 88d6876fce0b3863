package app.script;

import RenroNex.DataTable;

/**
 * Dialogue text table. The text (and the option list) that a script passes to
 * main_toDialogue / main_toSelectDialogue is a key: its row in /text.db (a
 * DataTable like /allProp.db, key column first, text in column 1) gives the
 * text shown.
 */
public final class TextTable
{
    private static final String TABLE_FILE = "/text.db";
    private static final int TEXT_COLUMN = 1;
    private static DataTable table;
    
    public static String loadName(final String name) {
        if (TextTable.table == null) {
            TextTable.table = DataTable.load(TextTable.TABLE_FILE);
        }
        return TextTable.table.lookup(name)[TextTable.TEXT_COLUMN];
    }
}
