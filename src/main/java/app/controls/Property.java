/*
 * Key-value pair for control settings that also keeps a display form of the value.
 */
package app.controls;

public final class Property 
{
	public final String key;
	public String value;
	public String formatted;

	public Property( final String keyID, final String userValue )
	{
		key = keyID;
		value = null;
		formatted = null;
		
		setValue( userValue );
	}

	/**
	 * Splits on tabs and joins the parts with " + ", so the tab-separated parts Ctrl and C become
	 * "Ctrl + C"; a value without tabs is copied unchanged.
	 */
	public final void setValue( final String userValue )
	{
		final int len;
		String[] parts;

		value = userValue;
		formatted = "";
		parts = value.split( "\t" );

		len = parts.length;

		for ( int i = 0; i < len; i++ )
		{
			formatted += parts[ i ];
		
			if ( i < len - 1 )
			{
				formatted += " + ";
			}
		}

		return;
	}

	@Override
	public final Object clone() 
	{			
		return new Property( key, value );
	}
}
