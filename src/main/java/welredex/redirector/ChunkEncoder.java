package welredex.redirector;

public class ChunkEncoder
{
    
    
    /**
     * Builds one HTTP chunk: hex length, CRLF, the bytes, CRLF. For 26 bytes the header is
     * "1a\r\n", so the result is 4 + 26 + 2 = 32 bytes. Returns null if any step throws, e.g. for
     * a null array.
     */
    public static byte[] createChunk( byte[] byte_array )
    {
        String chunk_header = "";
        int header_bytes = 0;

        try
        {
            chunk_header = Integer.toHexString( byte_array.length ) + "\r\n";
        }
        catch( Exception e )
        {
            chunk_header = null;
        }

        if( chunk_header == null )
        {
            return null;
        }

        byte[] b = new byte[ chunk_header.length() + byte_array.length + "\r\n".length() ];
        
        // Stick the chunk header into the return byte array
        try
        {
        	byte[]sourceBytes = chunk_header.getBytes();
            for( int i=0, y=0; i<sourceBytes.length; i++, y++ )
            {
                b[y] = sourceBytes[i]; 
                header_bytes++;
            }
        }
        catch( Exception e ) { header_bytes = -1; }

        if( header_bytes < 0 ) 
        {
            return null;
        }

        int a = 0;

        int c=header_bytes;
        
        // stick the array of bytes into the return byte array
        try
        {
            for( int i=0, y=c; i<byte_array.length; i++, y++ )
            {
                b[y] = byte_array[i]; 
                a++;
            }
        }
        catch( Exception e ) { a = -1; }

        if( a < 0 )
        {
            return null;
        }
        c+=a;

        // copy just 2 bytes ( \r\n ) to the end 
        a = 0;
        try
        {

        	byte[] sourceBytes = "\r\n".getBytes();
            for( int i=0, z=c; i<sourceBytes.length; i++, z++ )
            {
                b[z] = sourceBytes[i]; 
                a++;
            }
        }
        catch( Exception e ) { a = -1; }

        if( a < 0 ) 
        {
            return null;
        }

        c+=a;

        return b;

    }

    // takes length bytes of byte_array, from offset on
    public static byte[] createChunk( byte[] byte_array, int offset, int length )
    {
        // A slice as long as the whole array is refused; use the one-argument overload for that.
        if( length >= byte_array.length )
        {
            return null;
        }

        // The slice must fit after the offset. With 100 bytes and offset 90, length 10 is
        // accepted and 11 returns null.
        if( length > ( byte_array.length - offset ) )
        {
            return null;
        }

        byte[] b = new byte[ length ];

        for( int i=0; i<length; i++ )
        {
            b[i] = byte_array[ offset + i ]; 
        }
        
        return( createChunk( b ) );
    }

    /**
     * A zero-length chunk followed by an empty trailer line ends a chunked body.
     */
    public static String createLastChunk()
    {
        // 0 \r\n \r\n
        return( "0\r\n\r\n" );
    }
}
