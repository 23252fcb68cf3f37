package welredex.redirector;

import java.io.OutputStream;

/**
 * Passes every write through to the wrapped stream after hex-dumping it to the log at level 2.
 * Exceptions are logged and swallowed, so callers never see an IOException.
 */
public class RedirectorOutputStream extends OutputStream
{
	private OutputStream _out = null;
	private ServletLog	 _log = null;

	/**
		RedirectorOutputStream contructor.
		@param out OutputStream for request
	*/
	public RedirectorOutputStream( OutputStream out, ServletLog log )
	{	
		_out = out;
		_log = log;
	}

	// ------------------------------------------------------
	// write a single byte of data
	// users can override this method...
	// ------------------------------------------------------
	public void write( int pByte )
	{
		try
		{
			byte[] b = new byte[1];
			b[0] = (byte) pByte;
			logInfoHexBytes( b, b.length );
			_out.write( pByte );
		}
		catch( Exception exp )
		{
			ServletLog.log( "RedirectorOutputStream write(int b) Exception "  + exp, 1 );
		}
	}

	// ---------------------------------------
	// write an array of bytes of data
	// users can override this method...
	// ---------------------------------------
	public void write( byte[] pByte )
	{
		try
		{
			logInfoHexBytes( pByte, pByte.length );
			_out.write( pByte );
		}
		catch( Exception exp )
		{
			ServletLog.log( "RedirectorOutputStream write( byte[] b ) Exception "  + exp, 1 );
		}
	}

	// ---------------------------------------
	// write a range of a byte array
	// users can override this method...
	// ---------------------------------------
	public void write( byte[] pByte, int pOffset, int pLength )
	{
		try
		{
			//save off range into a temporary byte array
			byte[] temp_byte_array = new byte[pLength];
			int i,y;
			for( i=0, y=pOffset; i<pLength; i++, y++ )
			{
				temp_byte_array[i] = pByte[y];
			}
			logInfoHexBytes( temp_byte_array, temp_byte_array.length );
			_out.write( pByte, pOffset, pLength );
         	}
		catch( Exception exp )
         	{
			ServletLog.log( "RedirectorOutputStream write( byte[] b, int off, int len ) Exception "  + exp, 1 );
         	}
	}

	public void flush()
	{
		try
		{
			_out.flush();
		}
		catch( Exception exp )
		{
			ServletLog.log( "RedirectorOutputStream flush() Exception "  + exp, 1 );
		}
   	}

	public void close()
	{
		try
		{
			_out.close();
		}
		catch( Exception exp )
		{
			ServletLog.log( "RedirectorOutputStream close() Exception "  + exp, 1 );
		}
	}

	// -----------------------------------
	// log request data
	// -----------------------------------
	private void logInfoHexBytes( byte[] pByte, int pBytes )
	{
		try
		{
			String hex_str = "XX";
			String zero = "0";
			int i    			= 0;
			int pos  			= 0;
			byte c   			= 0;
			String address		= new String();

			String line_buffer	= new String();
			String byte_buffer	= new String();

			for( i=0; i<pBytes; i++ )
			{
				c = pByte[i];
				// A negative byte widens to an 8-digit string, e.g. -1 gives "ffffffff". The check
				// below turns that into "XX".
				hex_str = Integer.toHexString( c );

				// NUL counts as an identifier part in Java, so it needs its own test to be shown
				// as '.'.
				boolean char_extension_check = Character.isJavaIdentifierPart( (char) pByte[i] );

				// Non-identifier characters and NUL are shown as '.'
				if( ( !char_extension_check ) || ( char_extension_check && c == 0 ) )
				{   
					byte_buffer += ".";
				}
				else    
				{
					byte_buffer += (char) pByte[i];
				}

				// dump the HEX values of the input
				if( hex_str.length() == 1 )
				{
					hex_str = zero + hex_str;
				}
				else
				if( hex_str.length() != 1 && hex_str.length() != 2 )
				{
					hex_str = "XX";
				}
				line_buffer += hex_str + " ";

				// every 16 bytes, output this all to log file
				if( ( ( i + 1 ) % 16 ) == 0 )
				{
					// pos counts full lines, so the offset is pos * 16; the third line shows
					// "0020".
					address = Integer.toHexString( pos * 16 );

					while( address.length() < 4 )
					{
						address = zero + address;
					}
					ServletLog.log( address + " " + line_buffer + byte_buffer, 2 );

					// reset the line and hex buffers
					line_buffer = "";
					byte_buffer = "";
					pos++;
				}
			}

			// output the last line
			if( ( line_buffer != "" )   && ( byte_buffer != "" ) )
			{
				address = Integer.toHexString( pos * 16 );
				while (address.length() < 4)
				{
					address = zero + address;
				}

				ServletLog.log( address + " " + line_buffer + byte_buffer, 2 );
				line_buffer = "";
				byte_buffer = "";
			}

		}
		catch( Exception exp )
		{
			ServletLog.log( " RedirectorOutputStream logInfoHexBytes() Exception: " + exp, 1 );
		}
	}

}
