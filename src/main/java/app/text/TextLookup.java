/*
 * Returns the columns stored under a key in a data table file, caching one loaded table in static
 * fields that both methods share. Asking for a different file drops the cached table so that file
 * is loaded instead, and any failure yields null.
 */
package app.text;

public final class TextLookup
{
	// The most recently loaded table and the file it came from; reloaded when another file is asked for
	private static String tableName = null;
	private static RenroNex.DataTable table = null;
	
	public static String lookup(String tableFileName, String key, int column)
	{
		String result = null;
		
		if (tableName != null && tableName.equals(tableFileName) == false)
		{
			table = null;
		}
		
		try
		{
			if (table == null)
			{
				// The name is recorded before loading, so if the load throws, the table stays null
				// and the next call for the same file retries the load.
				tableName = tableFileName;
				table = RenroNex.DataTable.load(tableFileName);
			}
			
			if (table != null)
			{
				String[] values = table.lookup(key);
				if (values != null)
				{
					// An out-of-range column throws, and the catch below turns that into a null
					// result.
					result = values[column];
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	public static String[] lookupRow(String tableFileName, String key, int firstColumn, int lastColumn)
	{
		String[] result = null;
		String[] array = null;
		
		// The array is sized so that indexes 0 through lastColumn fit; for example, a lastColumn
		// of 3 gives four slots.
		result = new String[lastColumn+1];
		
		if (tableFileName == null || key == null)
			return null;
			
		if (tableName != null && tableName.equals(tableFileName) == false)
		{
			table = null;
		}
		
		try
		{
			if (table == null)
			{
				tableName = tableFileName;
				table = RenroNex.DataTable.load(tableFileName);
			}
			
			if (table != null)
			{
				array = table.lookup(key);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (array != null)
		{
			// Copies every column from 0 up to lastColumn
			for (int n = 0; n <= lastColumn; ++n)
			{
				result[n] = array[n];
			}
			
			return result;
		}
		
		return null;
	}
}
