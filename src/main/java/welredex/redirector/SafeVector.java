package welredex.redirector;

import java.util.Vector;

/**
 * java.util.Vector already synchronizes these methods, and the overrides lock the same monitor.
 */
public class SafeVector extends Vector
{
	SafeVector()
	{
	}

    // Many methods exist at the top level they call but most objects only need elementAt
    public synchronized Object elementAt( int index )
    {
        return super.elementAt( index );
    }

    // synchronized add
    public synchronized boolean add( Object o )
    {
        return super.add( o );
    }
}
