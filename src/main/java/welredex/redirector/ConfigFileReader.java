/*
 * Reads a line-based key=value configuration file into scalar settings and two lists of ConfigNode
 * entries. readFile must run first: it builds both Vectors and overwrites the settings, which keep
 * their field defaults when a key is absent or its number cannot be parsed. Before readFile the
 * tables are null, so getIAWSTable and getMLTable would fail. Lines whose key is IAWS go to one
 * table, other lines mentioning IAWS or ML go to the other, each entry getting an alias from
 * generateAlias; the remaining getters just return fields.
 */
package welredex.redirector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConfigFileReader							
{
	String          _inFile              = "";   		// config file
	ServletLog      _log				 = null;

	Vector			_iAWS_table 		= null;
	Vector          _ML_table 			= null;

	/**
	 * Poll interval in milliseconds. The file gives seconds, so SLEEP=45 stores 45000, and the
	 * default 30000 is 30 seconds.
	 */
	long			_sleep 				= 30000;

	private Random 	_random 			= new Random();


	String 			_redirector_host 	= "redirector_host";
	int 			_redirector_port 	= 80;
	/**
	 * Stored exactly as parsed. Unlike SLEEP, readFile applies no unit conversion to it.
	 */
	int				_ml_client_timeout	= 600;

	int				_logLevel			= 1;

	String 			_admin_userid		= "";
	String 			_admin_password		= "";

	public ConfigFileReader( String pInFile, ServletLog log )
	{
		_inFile = pInFile;
		_log = log;
	}

	/**
	 * Draws again until the value is positive and not a multiple of 10000, so the remainder is
	 * always in 1..9999. For example 123456789 gives "6789", while 20000 or -5 are redrawn.
	 * Leading zeros are not kept: 10042 gives "42".
	 */
	public String generateAlias()
	{
		String strAlias  = "";
        int rand = _random.nextInt();
        while( rand <= 0 || ( rand % 10000 ) == 0 )
        {
                rand = _random.nextInt();
        }
        rand = rand % 10000;
		strAlias = Integer.toString( rand );
		return strAlias;
	}

	public boolean readFile()
	{
		BufferedReader 		in_buffer 			= null;
		StringTokenizer		line_tokenizer  	= null;
		String				line 				= "";
		String    			key      			= "";
		String    			value    			= "";

		try
		{
			// ------------------------------
			// read config file and save to a table
			// ------------------------------
			in_buffer = new BufferedReader( new FileReader( _inFile ) );

			// Each call starts new lists, so reading again replaces the entries of an earlier read
			// instead of appending to them.
			_iAWS_table	= new Vector();
			_ML_table			= new Vector();

			while( ( line = in_buffer.readLine() ) != null )
			{
				// Empty lines are skipped here because charAt(0) would throw on them. Keyword
				// tests are substring tests and ignore case, so the branches below run in a fixed
				// order: ML_CLIENT_TIMEOUT also contains ML and must be handled before the generic
				// IAWS/ML branch.
				if( line.length() != 0 )
				{
					// -------------------------------------------------------------------
					// if not a comment line
					// -------------------------------------------------------------------
					if( line.charAt( 0 ) != '#' 											&& 
						( line.toUpperCase().indexOf( "IAWS" ) != -1  || 
						  line.toUpperCase().indexOf( "ML" ) != -1    || 
						  line.toUpperCase().indexOf( "REDIRECTOR_HOST" ) != -1 || 
						  line.toUpperCase().indexOf( "REDIRECTOR_PORT" ) != -1 || 
						  line.toUpperCase().indexOf( "ML_CLIENT_TIMEOUT" ) != -1 || 
						  line.toUpperCase().indexOf( "LOG_LEVEL" ) != -1 ||
						  line.toUpperCase().indexOf( "SLEEP" ) != -1 ) 
					)
					{	// start if
						// The first matching test wins, so a line containing SLEEP anywhere is
						// read as SLEEP even if it also holds another keyword.
						if( line.toUpperCase().indexOf( "SLEEP" ) != -1 )
						{

							line_tokenizer = new StringTokenizer( line, "=" );

							// This is false only for a line made entirely of '='. A keyword with
							// nothing after '=' makes the second nextToken throw; that reaches the
							// outer catch and ends the whole read with false.
							if( line_tokenizer.hasMoreTokens() == false )
							{
								continue;
							}

							// skip SLEEP keyword
							line_tokenizer.nextToken();

							// get sleep # of seconds
							value = line_tokenizer.nextToken().trim();

							try
							{
								_sleep = Long.parseLong( value );

								// convert to milliseconds
								_sleep = _sleep * 1000;
							}
							catch( Exception exp )
							{
								ServletLog.log( "ConfigFileReader() bad SLEEP long format: " + value + " " + exp, 1 );
								// A bad number leaves _sleep at its previous value, and only this
								// line is skipped.
								continue;
							}
						}
						else
						if( line.toUpperCase().indexOf( "REDIRECTOR_HOST" ) != -1 )
						{
							line_tokenizer = new StringTokenizer( line, "=" );
							if( line_tokenizer.hasMoreTokens() == false )
							{
								continue;
							}

							// skip REDIRECTOR_HOST keyword
							line_tokenizer.nextToken();

							// get host
							_redirector_host = line_tokenizer.nextToken().trim();
						}
						else
						if( line.toUpperCase().indexOf( "REDIRECTOR_PORT" ) != -1 )
						{
							line_tokenizer = new StringTokenizer( line, "=" );
							if( line_tokenizer.hasMoreTokens() == false )
							{
								continue;
							}

							// skip REDIRECTOR_PORT keyword
							line_tokenizer.nextToken();

							// get port #
							value = line_tokenizer.nextToken().trim();
							try
							{
								_redirector_port = Integer.parseInt( value );
							}
							catch( Exception exp )
							{
								ServletLog.log( "ConfigFileReader() bad REDIRECTOR_PORT int format: " + value + " " + exp, 1 );
								continue;
							}
						}
						else
						if( line.toUpperCase().indexOf( "ML_CLIENT_TIMEOUT" ) != -1 )
						{
							line_tokenizer = new StringTokenizer( line, "=" );
							if( line_tokenizer.hasMoreTokens() == false )
							{
								continue;
							}

							// skip ML_CLIENT_TIMEOUT keyword
							line_tokenizer.nextToken();

							// get timeout
							value = line_tokenizer.nextToken().trim();
							try
							{
								_ml_client_timeout = Integer.parseInt( value );
							}
							catch( Exception exp )
							{
								ServletLog.log( "ConfigFileReader() bad ML_CLIENT_TIMEOUT int format: " + value + " " + exp, 1 );
								continue;
							}
						}
						else
						if( line.toUpperCase().indexOf( "IAWS" ) == -1 && line.toUpperCase().indexOf( "ML" ) == -1 )
						{
							// Lines reaching this branch contain none of SLEEP, REDIRECTOR_HOST,
							// REDIRECTOR_PORT, ML_CLIENT_TIMEOUT, IAWS or ML. Of the listed
							// keywords only LOG_LEVEL is left, so this test just confirms it.
							if( line.toUpperCase().indexOf( "LOG_LEVEL" ) != -1 )
							{
								line_tokenizer = new StringTokenizer( line, "=" );
								if( line_tokenizer.hasMoreTokens() == false )
								{
									continue;
								}

								// skip LOG_LEVEL keyword
								line_tokenizer.nextToken();

								// get log level
								value = line_tokenizer.nextToken().trim();
								try
								{
									// The level is only stored here and is returned by
									// getLogLevel.
									_logLevel = Integer.parseInt( value );
								}
								catch( Exception exp )
								{
									ServletLog.log( "ConfigFileReader() bad LOG_LEVEL int format: " + value + " " + exp, 1 );
								}
							}
						}
						else
						{	// else line got is key = value

							// ----------------------------------------------
							// tokenize to get the address and port #'s
							// ----------------------------------------------
							line_tokenizer = new StringTokenizer( line, "=" );

							if( line_tokenizer.hasMoreTokens() == true )
							{
								// Only the text before the first '=' and the text up to the next
								// '=' are used. Anything after a second '=' is dropped.
								key    	= line_tokenizer.nextToken().trim();
								value  	= line_tokenizer.nextToken().trim();
							}

							if( key != null && value != null )
							{
								// Only a key equal to IAWS, ignoring case, fills the iAWS table.
								// Every other key on these lines, such as ML or MYIAWS, goes to
								// the ML table: "iaws = host1:80" joins the first, "ML = host2:81"
								// the second.
								if( key.toUpperCase().equals( "IAWS" ) )
                                {
									ServletLog.log( "ConfigFileReader: adding: " + value, 1  );
									_iAWS_table.add( new ConfigNode( key, value, true, generateAlias() ) );
								}
                                else
                                {
									ServletLog.log( "ConfigFileReader: adding: " + value, 1 );
									_ML_table.add( new ConfigNode( key, value, true, generateAlias() ) );
                                } // else
                            } // end if
                        } // end else
                    } // end start if
                } // end if not an empty line
            } // end while

			// -----------------------------
			// close input stream
			// -----------------------------
			in_buffer.close();
		}
		catch( IOException exp )
		{
			// If the file cannot be opened, the tables are not replaced. A failure later in the
			// file keeps the entries added up to that point.
			ServletLog.log( "ConfigFileReader().readFile: IOError! " + exp, 1 );
			return false;
		}
		catch( Exception exp )
		{
			ServletLog.log( "ConfigFileReader().readFile: Error! " + exp, 1 );
			return false;
		}

		return true;
	}   // end readFile

	public Vector getIAWSTable() 
    { 
		// An empty list is only logged. The same Vector is returned, not a copy, so callers share
		// it with this reader.
		if( _iAWS_table.isEmpty() )
		{
			ServletLog.log( "IAWS list is EMPTY!!", 1 );
		}
        return( _iAWS_table ); 
    }

	public Vector getMLTable() 
    { 
		if( _ML_table.isEmpty() )
		{
			ServletLog.log( "_ML_table vector is EMPTY!!", 1 );
		}
        return( _ML_table ); 
    }

	public long getThreadSleepMilliSec()
	{
		return _sleep;
	}

	public String getRedirectorHost()
	{
		return _redirector_host;
	}

	public int getRedirectorPort()
	{
		return _redirector_port;
	}

	public String getAdminUserid()
	{
		return _admin_userid;
	}

	public String getAdminPassword()
	{
		return _admin_password;
	}

	public int getMLClientTimeout()
	{
		return _ml_client_timeout;
	}

	public int getLogLevel()
	{
		return _logLevel;
	}

} // end ConfigFileReader class
