/*
 * Row kinds that PropertyListAdapter sets as view tags to choose and recycle row layouts.
 */
package app.layouteditor;

public enum PropertyType
{
    TYPE_COLOR, // 0
    TYPE_SIZE, // 1
    TYPE_ICON, // 2
    TYPE_SENSITIVITY, // 3
    TYPE_OPACITY, // 4
    TYPE_KEYSELECTOR, // 5
    TYPE_OTHER; // 6
    
	private PropertyType()
	{
		// nop
	}

}
