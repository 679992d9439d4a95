package NorriTor;

/**
 * Splits a string into lines at a separator and iterates over them.
 */
public final class TextLines
{
	private int		count;
	private int		pointer;
	private	String[]	strArray;
	private	String		src;
	
	/**
	 * Null input leaves count 0 and no array, so hasNext is false and getLine returns null.
	 */
	public TextLines( String string, String divStr )
	{
		try
		{
			if(string==null||divStr==null)	return;
			count	= 0;
			src		= string;
			
			int idx = src.indexOf( divStr );
			while( idx!=-1 )
			{
				count+=1;
				idx = src.indexOf( divStr, idx+divStr.length() );
			}
			// n separators give at most n+1 lines; a string without the separator becomes one line.
			count+=1;

			strArray = new String[ count ];
			int cnt = 0;
			idx = src.indexOf( divStr );
			while( idx!=-1 )
			{
				// Each piece, and the rest of the string, is trimmed after every split. Where the
				// separator is blank, such as a space or a newline, the trim takes any separators
				// that follow, so count is set again from the lines made.
				strArray[ cnt ] = src.substring( 0, idx ).trim();
				src = src.substring( idx+divStr.length() ).trim();
				idx = src.indexOf( divStr );
				cnt+=1;
			}
			strArray[ cnt ] = new String( src );
			count = cnt+1;

			pointer = 0;
		}catch(Exception expn){ return; }
	}
	
	public final boolean hasNext()
	{
		return( pointer<count );
	}
	
	public final int getCount() {return( count ); }

	public final String getLine( int at )
	{
		return( at>=0 && at < count ? strArray[ at ] : null );
	}

	public final void rewind() {pointer = 0; }

	/**
	 * No bounds check here; call hasNext first.
	 */
	public final String next() { pointer+=1; return( strArray[pointer-1] ); }
}
