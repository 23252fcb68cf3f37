/*
 * Forwards each HTTP request to one of a set of backend servers over a raw socket, then copies the
 * backend's reply back to the client. service splits the path into a destination path, a server
 * type ("iaws", "ml" or "admin") and a servlet prefix. connectToServer then picks a server through
 * getServerURL: the session cookie alias for iaws, the ml-client-id map for ml, otherwise round
 * robin. It opens a socket and writes the request with copyRequestHeadersSocket, and
 * copyResponseHeadersSocket reads headers and body back from that same socket. init loads the
 * server tables and settings and starts a ping thread that is handed the same table objects whose
 * up flags markServerDown clears. After init, the round-robin counters and the client-id map are
 * touched only inside synchronized methods.
 */
package welredex.redirector;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet instance serves all requests, so every field below is state shared by concurrent
 * service calls.
 */
public class iawsRedirector extends HttpServlet
{
	ServletLog _log;
	public static int myStaticInt = 0;
	/**
	 * ConfigNode entries read from the config file. Alias lookup, round robin and markServerDown
	 * all walk this same Vector, and the ping thread receives it as well.
	 */
	Vector _iAWS_table;
	Vector _ML_table;
	/**
	 * Index of the next table entry round robin hands out. It wraps to 0 once it reaches the
	 * matching MAX value.
	 */
	private int CURR_iAWS_SERVER_NUM;
	private int CURR_ML_SERVER_NUM;
	/**
	 * Table sizes taken once in init. They bound round robin and the number of attempts
	 * connectToServer makes before giving up.
	 */
	private int MAX_iAWS_SERVER_NUM;
	private int MAX_ML_SERVER_NUM;
	public static final int MAX_HEADERS = 100;
	/**
	 * Interval in milliseconds handed to the ping thread. The config file value replaces this
	 * default in init.
	 */
	long _sleep = 30000;
	HttpPingThread _pingThread;
	int _iaws_dead_count;
	int _ml_dead_count;
	/**
	 * The redirector's own host and port, sent to each backend in the iAWS-Redirector-Addr-Port
	 * header.
	 */
	int _redirector_port;
	String _redirector_host = "";
	String _admin_userid = "";
	String _admin_password = "";
	/**
	 * Lifetime in seconds of a client-id entry, compared against the difference of two
	 * epoch-second timestamps.
	 */
	int _ml_client_timeout;
	/**
	 * Maps an ml-client-id header value to an MLClientIdNode holding the ML server address and the
	 * second it was recorded, so that client keeps reaching one server.
	 */
	Hashtable _client_list;

	/**
	 * Requires the ConfigFile init parameter and a readable file; otherwise it throws
	 * ServletException and the servlet does not start. It loads both tables and settings, resets
	 * both round-robin indexes to 0 and starts the ping thread.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		ServletLog.setGenericServlet(this);
		ServletLog.log("Servlet init....", 1);
		ServletLog.log("ConfigFile: " + config.getInitParameter("ConfigFile"), 2);
		String configFile = config.getInitParameter("ConfigFile");
		if (configFile == null)
		{
			throw new ServletException("ConfigFile parameter MUST be provided for the Redirector servlet. E.g. ConfigFile=D:\\redirector.config");
		}
		ConfigFileReader cfr = new ConfigFileReader(configFile, _log);
		if (!cfr.readFile())
		{
			throw new ServletException("Redirector Error: Failed to read config file: " + configFile);
		}
		_iAWS_table = cfr.getIAWSTable();
		_ML_table = cfr.getMLTable();
		_sleep = cfr.getThreadSleepMilliSec();
		_redirector_host = cfr.getRedirectorHost();
		_redirector_port = cfr.getRedirectorPort();
		_ml_client_timeout = cfr.getMLClientTimeout();
		ServletLog.setLogLevel(cfr.getLogLevel());
		CURR_iAWS_SERVER_NUM = 0;
		CURR_ML_SERVER_NUM = 0;
		MAX_iAWS_SERVER_NUM = _iAWS_table.size();
		MAX_ML_SERVER_NUM = _ML_table.size();
		// The ping thread is given the same table objects this servlet reads and marks down.
		_pingThread = new HttpPingThread(_sleep, _ML_table, _iAWS_table, _log);
		_pingThread.start();
		_client_list = new Hashtable();
	}

	/**
	 * Used only to decide whether the iAWS-Redirector-HTTPS header is sent to the backend.
	 */
	public boolean isHttpsOn(HttpServletRequest request)
	{
		if (request.getScheme().equals("https"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Handles every HTTP method the same way. A path without a usable server type gives 400. A
	 * null connection gives 400 with the client-id message, which is the only case where
	 * connectToServer returns null. Running out of servers raises ServletException, which maps to
	 * 504, and any other exception gives 500.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ConnInfo conn = null;
		try
		{
			ServletLog.log("************************** NEW REQUEST ******************", 2);
			printDebugHeaders(request);
			String destInfo[] = pathInfo(request);
			if (destInfo == null)
			{
				ServletLog.log("Malformed URI, need to specify route_id", 1);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed URI, need to specify route_id");
				return;
			}
			String dest_path = destInfo[0];
			String server_type = destInfo[1];
			String dest_servlet = destInfo[2];
			ServletLog.log("destInfo[0]: " + destInfo[0] + " destInfo[1]: " + destInfo[1] + " destInfo[2]: " + destInfo[2], 2);
			
			// Admin paths are recognised by pathInfo but end here without contacting a backend or
			// writing anything to the response.
			if(server_type.equals("admin"))
			{
				// admin requests are not forwarded
				return;
			}

			conn = connectToServer(request, dest_path, server_type, dest_servlet);
			if (conn == null)
			{
				ServletLog.log("service(): Connection to server NOT successful!", 1);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "ml-client-id header NOT FOUND in request headers");
				return;
			}
			// Reads the reply from the socket connectToServer just wrote the request to. That
			// method closes the socket once the body has been copied.
			copyResponseHeadersSocket(response, false, dest_servlet, conn.socket, server_type, conn.alias);
			return;
		}
		catch (ServletException e)
		{
			ServletLog.log("service() ERROR: No destination server available to handle request" + e.toString(), 1);
			response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT, "No destination server available to handle request");
			return;
		}
		catch (Exception e)
		{
			ServletLog.log("Redirector Error: " + e.toString(), 1);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			return;
		}
	}

	/**
	 * Only interrupts the ping thread; how that thread reacts depends on its own loop.
	 */
	public void destroy()
	{
		ServletLog.log("Exiting....", 2);
		_pingThread.interrupt();
	}

	/**
	 * Logs every request header, cookie and path part at level 2, before routing.
	 */
	private void printDebugHeaders(HttpServletRequest request)
	{
		ServletLog.log("Client request headers as is: ", 2);
		Enumeration e = request.getHeaderNames();
		while (e.hasMoreElements())
		{
			String nextHeader = (String) e.nextElement();
			String val = request.getHeader(nextHeader);
			ServletLog.log("    " + nextHeader + ": " + val, 2);
		}
		Cookie[] cookies = request.getCookies();
		for (int j = 0; cookies != null && j < cookies.length; j++)
		{
			ServletLog.log(" Cookie: " + cookies[j].getName() + "=" + cookies[j].getValue(), 2);
		}
		ServletLog.log(" RequestURI: " + request.getRequestURI(), 2);
		ServletLog.log(" QueryString: " + request.getQueryString(), 2);
		ServletLog.log(" RequestedSessionId: " + request.getRequestedSessionId(), 2);
		ServletLog.log(" getContextPath: " + request.getContextPath(), 2);
		ServletLog.log(" getPathInfo: " + request.getPathInfo(), 2);
		ServletLog.log(" getServletPath: " + request.getServletPath(), 2);
	}

	/**
	 * Returns {destination path, server type, servlet prefix} or null. For example, context
	 * "/redirectorTest", servlet "/iaws" and path info "/process@qwerty" give {"/process", "iaws",
	 * "/redirectorTest/iaws"}. Any failure, including a null path info that makes StringTokenizer
	 * throw, is caught and yields null.
	 */
	private String[] pathInfo(HttpServletRequest request)
	{
		String uri = "";
		String new_path = "";
		String path_sec_param = "";
		String server_type = "";
		String retVal[] =
		{ "", "", "" };
		boolean bFoundSecParam = false;

		try
		{
			// context is something like "/redirectorTest"
			String context = request.getContextPath();
			// Servlet is something like "/iaws"
			String servlet = request.getServletPath();
			// When no process=, path_info is like "/@qwerty", else "/process@qwerty"
			String path_info = request.getPathInfo();

			// Only the text before the first '@' is kept as the destination path; whatever follows
			// the '@' is dropped.
			StringTokenizer st = new StringTokenizer(path_info, "@");
			if (st.hasMoreTokens())
			{
				uri = st.nextToken();
			}
			else
			{
				return null;
			}

			String url = context + servlet; // "/redirectorTest/iaws" or /redirectorTest/ml"
			StringTokenizer tokenizer = new StringTokenizer(url, "/");

			// The first segment of context plus servlet path that names a known type wins, so a
			// context segment called "ml" would take precedence over the servlet path.
			while (tokenizer.hasMoreTokens())
			{
				path_sec_param = tokenizer.nextToken();
				if (path_sec_param.equals("iaws") || path_sec_param.equals("ml") || path_sec_param.equals("admin"))
				{
					bFoundSecParam = true;
					break;
				}
			}

			// This condition is for servlet mapping; e.g. /iaws or /ml
			if (!bFoundSecParam)
			{
				// Falls back to the first segment of the path info. With servlet "/r" and path
				// info "/ml/foo@x", uri "/ml/foo" loses its first 3 characters to become "/foo",
				// and the prefix becomes "/redirectorTest/r/ml".
				StringTokenizer path_sec_params = new StringTokenizer(uri, "/");
				if (path_sec_params.hasMoreTokens())
				{
					path_sec_param = path_sec_params.nextToken();
					if (path_sec_param.equals("iaws") || path_sec_param.equals("ml") || path_sec_param.equals("admin"))
					{
						bFoundSecParam = true;
						uri = uri.substring(path_sec_param.length() + 1);
						url += "/" + path_sec_param;
					}
				}
				else
				{
					return null;
				}
			}

			if (!bFoundSecParam)
			{
				return null;
			}
			else
			{
				retVal[0] = uri;
				retVal[1] = path_sec_param;
				retVal[2] = url;
				return retVal;
			}

		}
		catch (Exception e)
		{
			ServletLog.log("pathInfo() Error: " + e, 1);
			return null;
		}
	}

	private String[] getServerURL(HttpServletRequest request, boolean getcookies, String server_type)
	{
		Cookie cookie = null;
		String cookie_val = null;
		String serverurl = "";
		String ret_val[] =
		{ "", "" };
		String cookie_server_url[] =
		{ "", "" };
		boolean bFound = false;
		boolean bMLServer = false;
		String server_address_port = "";

		try
		{
			// Any type other than IAWS, compared case-insensitively, is handled as ML.
			if (server_type.toUpperCase().equals("IAWS"))
			{
				bMLServer = false;
			}
			else
			{
				bMLServer = true;
			}

			// check the request headers to see if cookie exists
			if (bMLServer == false)
			{
				Cookie[] cookies = request.getCookies();
				if ((cookies != null) && (cookies.length != 0))
				{
					for (int i = 0; i < cookies.length; ++i)
					{
						if (cookies[i] == null)
							continue;
						if (cookies[i].getName().equals("JSESSIONID"))
						{
							cookie = cookies[i];
							break;
						}
					}
				}

				if ((cookie != null) && (getcookies == true))
				{
					ServletLog.log("getServerURL() looking for cookie in Request HEADER..", 2);
					cookie_val = cookie.getValue();
					// A value "abc123@node1" yields session "abc123" and alias "node1". An empty
					// value makes nextToken throw, which the outer catch turns into null.
					StringTokenizer st = new StringTokenizer(cookie_val, "@");
					String session_id = st.nextToken();
					if (st.hasMoreTokens())
					{
						String machine_alias = st.nextToken();
						ServletLog.log("getServerURL(): looking up alias: " + machine_alias, 2);
						if ((machine_alias != null) && machine_alias.length() > 0)
						{
							String server_host = lookupAlias(machine_alias);
							if ((server_host != null) && (server_host.length() > 0))
							{
								bFound = true;
								bMLServer = false;
								serverurl = "http://" + server_host;
								cookie_server_url[0] = serverurl;
								cookie_server_url[1] = machine_alias;
								ServletLog.log("getServerURL(): Found server from Req COOKIE HEADER: " + cookie_server_url[0], 2);
								return cookie_server_url;
							}
						}
					}
					else
					{
						ServletLog.log("getServerURL(): WARNING! alias not found in Req cookie!", 2);
					}
				}
			}

			// no usable alias in the request header cookie, look for the session id in the Request URI
			if ((bFound == false) && (getcookies == true) && (bMLServer == false))
			{
				ServletLog.log("getServerURL() cookie not found in header, try to find cookie in url", 2);

				// A rewritten URI such as "/x;jsessionid=abc@node1" is cut from "jsessionid",
				// giving alias "node1". Without that text, the container's requested session id is
				// parsed the same way.
				String cook_str = request.getRequestURI();
				int indx = -1;
				String sess_id = null;

				indx = cook_str.indexOf("jsessionid");
				if (indx != -1)
				{
					sess_id = cook_str.substring(indx);
				}
				else
				{
					sess_id = request.getRequestedSessionId();
				}

				if (sess_id != null)
				{
					StringTokenizer st = new StringTokenizer(sess_id, "@");
					String session_id = st.nextToken();
					if (st.hasMoreTokens())
					{
						String machine_alias = st.nextToken();

						if ((machine_alias != null) && machine_alias.length() > 0)
						{
							String server_host = lookupAlias(machine_alias);
							if ((server_host != null) && (server_host.length() > 0))
							{
								bFound = true;
								bMLServer = false;
								serverurl = "http://" + server_host;
								cookie_server_url[0] = serverurl;
								cookie_server_url[1] = machine_alias;
								ServletLog.log("getServerURL(): Found server from REWRITTEN URL COOKIE: " + cookie_server_url[0], 2);
								return cookie_server_url;
							}
						}
					}
					else
					{
						ServletLog.log("getServerURL(): WARNING! alias not found in Url cookie!", 2);
					}
				}
			}

			// search for client_id in list only if it is for ML servers
			if (bMLServer == true)
			{
				// ML routing depends on this header. Without it, the sentinel tells
				// connectToServer to return null, and service answers 400.
				String client_id = request.getHeader("ml-client-id");

				if (client_id == null)
				{
					ServletLog.log("getServerURL():  ml-client-id header NOT FOUND in request headers! Aborting request.", 1);
					cookie_server_url[0] = "client_id_error";
					return cookie_server_url;
				}

				// search the client list for clientId
				MLClientIdNode clientNode = getMLServerFromClientid(client_id);

				// clientId found in list
				if (clientNode != null)
				{
					ServletLog.log("getServerURL() FOUND server from ML client list, server: " + clientNode.getAddressPort(), 2);
					bFound = true;
					server_address_port = clientNode.getAddressPort();
					serverurl = "http://" + server_address_port;
					cookie_server_url[0] = serverurl;
					return cookie_server_url;
				}
			}

			// cookie not found, do round robin
			if (bFound == false)
			{
				ServletLog.log("getServerURL() cookie not found niether in header nor url, do RoundRobin", 2);
				// Round robin can return null for a down node. The caller counts that as a failed
				// attempt and retries without cookies.
				cookie_server_url = getRoundRobinServer(server_type);
				if (cookie_server_url == null)
				{
					return null;
				}
				serverurl = "http://" + cookie_server_url[0];
				ret_val[0] = serverurl;
				ret_val[1] = cookie_server_url[1];
				ServletLog.log("getServerURL(): Found server from ROUND ROBIN: " + ret_val[0], 2);
			}

			return ret_val;

		}
		catch (Exception e)
		{
			ServletLog.log("getServerURL() Error: " + e, 1);
			return null;
		}
	}

	// returns the route URL of the iAWS server with the given alias, or null
	private String lookupAlias(String machine_alias)
	{
		// Linear scan of the iAWS table; the first node whose alias matches gives its route URL,
		// without a scheme.
		for (int cntr = 0; cntr < _iAWS_table.size(); ++cntr)
		{
			ConfigNode node = (ConfigNode) _iAWS_table.elementAt(cntr);
			if (node.getAlias().equals(machine_alias))
			{
				return node.getRouteURL();
			}
		}
		ServletLog.log(" Redirector.lookupAlias(): Alias: " + machine_alias + " NOT FOUND!", 2);
		return null;
	}

	/**
	 * Synchronized so that each concurrent caller advances the shared index exactly once. With 3
	 * servers and the index at 3, it resets to 0, returns entry 0 and leaves the index at 1. A
	 * down node yields null rather than trying the next one, and the index has still moved on, so
	 * the caller's retry reaches the following server.
	 */
	private synchronized String[] getRoundRobinServer(String server_type)
	{
		String retAddressPort[] =
		{ "", "" };
		ConfigNode node = null;

		if (server_type.toUpperCase().equals("IAWS"))
		{
			if (CURR_iAWS_SERVER_NUM >= MAX_iAWS_SERVER_NUM)
			{
				CURR_iAWS_SERVER_NUM = 0;
			}
			node = (ConfigNode) _iAWS_table.elementAt(CURR_iAWS_SERVER_NUM);
			CURR_iAWS_SERVER_NUM++;
		}
		else
		{
			if (CURR_ML_SERVER_NUM >= MAX_ML_SERVER_NUM)
			{
				CURR_ML_SERVER_NUM = 0;
			}
			node = (ConfigNode) _ML_table.elementAt(CURR_ML_SERVER_NUM);
			CURR_ML_SERVER_NUM++;
		}

		// server is marked down, leave
		if (node.isServerUp() == false)
		{
			ServletLog.log("getRoundRobinServer() Server: " + node.getRouteURL() + " is marked down!", 2);
			return null;
		}

		retAddressPort[0] = node.getRouteURL();
		retAddressPort[1] = node.getAlias();

		return retAddressPort;
	}

	/**
	 * Timestamps are in epoch seconds. With inTime 1000, now 1400 and timeout 300, the age of 400
	 * exceeds 300, so the entry is removed and null returned. An age equal to the timeout still
	 * counts as valid.
	 */
	private synchronized MLClientIdNode getMLServerFromClientid(String clientId)
	{
		MLClientIdNode ret_val = (MLClientIdNode) _client_list.get(clientId);

		if (ret_val == null)
		{
			ServletLog.log("getMLServerFromClientid() returned null for clientid: " + clientId, 2);
			return null;
		}
		else
		{
			if ((new Date().getTime() / 1000) - ret_val.getInTime() > _ml_client_timeout)
			{
				ServletLog.log("ml-client-id FOUND but timeout ELAPSED! removing client-id: " + clientId + " from list", 2);

				MLClientIdNode node = (MLClientIdNode) _client_list.remove(clientId);

				if (node == null)
				{
					ServletLog.log("Failed to remove ml-client-id: " + clientId + " from list", 1);
				}

				return null;
			}
		}

		return ret_val;
	}

	/**
	 * Parses the backend's reply byte by byte from the socket, sets the status and headers on the
	 * servlet response, then streams the body. Errors are logged and the response is returned as
	 * far as it got; the socket is closed only when copying completes.
	 */
	private HttpServletResponse copyResponseHeadersSocket(HttpServletResponse response,
			boolean isCopyServerResponseForerror, String dest_servlet, Socket server_socket, String server_type, String alias)
	{

		String header_line_temp = "";
		boolean bBreak = false;
		String header[] = null;
		BufferedInputStream bStream;
		int val = -1;
		int status = -1;
		int content_length = -1;
		String contextRoot = null;
		boolean bChunked = false;
		Vector header_names = new Vector();

		try
		{
			ServletLog.log("SERVER_RESPONSE_HEADERS: ", 2);

			bStream = new BufferedInputStream(server_socket.getInputStream());
			val = bStream.read();

			// CR and LF are never kept in the line buffer. bBreak stays true only while a CRLF
			// directly follows the previous CRLF, so in "...OK\r\n\r\n" the second CRLF ends the
			// header section.
			while (val >= 0)
			{
				if ((val != 13) && (val != 10))
					header_line_temp += (char) val;

				if ((val == 13) && ((val = bStream.read()) == 10))
				{
					// an empty line right after a header line ends the headers
					if (bBreak == true)
					{
						ServletLog.log("End of headers reached.", 2);
						break;
					}

					ServletLog.log("Seen Line< " + header_line_temp, 2);

					bBreak = true;

					// content length is set on the response directly
					// instead of being copied as a header
					if (header_line_temp.toUpperCase().indexOf("CONTENT-LENGTH") != -1)
					{
						content_length = getContentLength(header_line_temp);
						response.setContentLength(content_length);
					}
					else if (header_line_temp.indexOf("iAWS-Redirector-ContextPath") != -1)
					{
						// This header is consumed, not copied. Its value is used only in the
						// cookie paths of Set-Cookie lines that come after it.
						String contextHeader[] = getHeaderFromLine(header_line_temp);
						if (contextHeader != null)
						{
							contextRoot = contextHeader[1];
						}
					}
					else if (header_line_temp.toUpperCase().indexOf("HTTP/") != -1)
					{
						// Status lines carry no colon, which is why they are handled here instead
						// of by getHeaderFromLine.
						status = getStatus(header_line_temp);
						if (status != -1)
						{
							response.setStatus(status);
						}

						if (status == HttpServletResponse.SC_NO_CONTENT)
						{
							response.setContentLength(0);
						}
					}
					else
					{
						// All remaining headers pass through the Set-Cookie rewrite, so the
						// client's session cookie gains the machine alias and the redirector path.
						String mod_header_line = fixServerHeader(dest_servlet, server_type, alias, header_line_temp, contextRoot);
						header = getHeaderFromLine(mod_header_line);
						if (header != null)
						{
							if (header[0].toUpperCase().indexOf("SET-COOKIE") != -1)
							{
								ServletLog.log("Adding cookie> " + header[0] + "<=>" + header[1], 2);
							}
							// A chunked reply is decoded before it is written to the client,
							// instead of being copied byte for byte.
							if (header[0].toUpperCase().indexOf("TRANSFER-ENCODING") != -1 && header[1].toUpperCase().indexOf("CHUNKED") != -1)
							{
								bChunked = true;
							}
							// a header that comes again, such as a second Set-Cookie, is added to the first
							if (header_names.contains(header[0].toUpperCase()))
							{
								response.addHeader(header[0], header[1]);
							}
							else
							{
								response.setHeader(header[0], header[1]);
								header_names.add(header[0].toUpperCase());
							}
						}
					}

					header_line_temp = "";
					val = bStream.read();
				}
				else
				{
					bBreak = false;
					val = bStream.read();
				}
			}

			// read/write contents
			OutputStream ourOstream = response.getOutputStream();
			if (bChunked)
			{
				readWriteChunkedResponse(ourOstream, bStream);
			}
			else
			{
				readWriteByteStream(ourOstream, bStream, content_length);
			}

			ServletLog.log("copyResponseHeadersSocket() finished copying server's response successfully", 2);

			server_socket.close();
		}
		catch (Exception e)
		{
			ServletLog.log("copyResponseHeadersSocket() Error: " + e, 1);
		}
		return response;
	}

	// copies a chunked body without its chunk framing, which the container adds again, up to the last chunk
	private void readWriteChunkedResponse(OutputStream ostream, BufferedInputStream istream)
	{
		int total_read = 0;
		try
		{
			DataInputStream dataStream = new DataInputStream(istream);
			int size = readChunkSize(istream);
			while (size > 0)
			{
				// the chunk's data and the CRLF after it
				byte dataBuff[] = new byte[size + 2];
				dataStream.readFully(dataBuff);
				total_read += size;
				ostream.write(dataBuff, 0, size);
				ostream.flush();
				size = readChunkSize(istream);
			}
			ServletLog.log("readWriteChunkedResponse() Total bytes read: " + total_read, 2);
		}
		catch (Exception e)
		{
			ServletLog.log("readWriteChunkedResponse() Error: " + e, 1);
		}
	}

	// reads a chunk size line such as "1a;name=value" and returns its hex size
	private int readChunkSize(BufferedInputStream istream) throws IOException
	{
		String line = "";
		int val = istream.read();
		while (val >= 0 && val != 10)
		{
			line += (char) val;
			val = istream.read();
		}
		return Integer.parseInt(new StringTokenizer(line, ";\r").nextToken().trim(), 16);
	}

	/**
	 * With content_length -1 or 0, copying runs until end of stream. The Connection: close header
	 * sent to the backend asks it to close after the reply, which ends that stream. Otherwise
	 * copying stops once total_read equals the announced length.
	 */
	private void readWriteByteStream(OutputStream ostream, BufferedInputStream istream, int content_length)
	{
		int total_read = 0;
		try
		{
			byte dataBuff[] = new byte[512];
			ServletLog.log("readwritestream() attempt to read first bytes", 2);
			int read = istream.read(dataBuff);
			while (read >= 0)
			{
				total_read += read;
				ostream.write(dataBuff, 0, read);
				ostream.flush();
				// stop once the announced content length has been copied
				if (content_length > 0 && total_read == content_length)
				{
					break;
				}
				read = istream.read(dataBuff);
			}
			ServletLog.log("readWriteByteStream() Total bytes read: " + total_read, 2);
		}
		catch (Exception e)
		{
			ServletLog.log("readWriteByteStream() Error: " + e, 1);
		}
	}

	/**
	 * Replaces the cookie's path with the redirector servlet prefix plus the context root. For
	 * example, " JSESSIONID=abc; Path=/app; HttpOnly" with servlet "/redirectorTest/iaws" and
	 * contextRoot " /app" becomes " JSESSIONID=abc;Path=/redirectorTest/iaws/app; HttpOnly". The
	 * original path value is dropped.
	 */
	private String changeCookiePath(String cookie_string, String servlet, String contextRoot)
	{
		boolean bPathFound = false;
		String tok = "";
		StringBuffer addTokens = new StringBuffer();
		StringBuffer replaceToken = new StringBuffer();
		String path_line = "";
		boolean bFirst = true;

		// A cookie without a path attribute is returned unchanged.
		if (cookie_string.toUpperCase().indexOf("PATH=") == -1)
		{
			return cookie_string;
		}

		StringTokenizer st = new StringTokenizer(cookie_string, ";");
		while (st.hasMoreTokens())
		{
			tok = st.nextToken();
			if (tok.toUpperCase().indexOf("PATH=") != -1)
			{
				bPathFound = true;
				path_line = tok;
			}
			else
			{
				if (bPathFound == false)
				{
					// skip first occurrence of ";"
					if (bFirst == true)
					{
						replaceToken.append(tok);
						bFirst = false;
					}
					else
					{
						replaceToken.append(";");
						replaceToken.append(tok);
					}
				}
				else
				{
					addTokens.append(";");
					addTokens.append(tok);
				}
			}
		}

		// An attribute written as "Path=" with no value makes the second nextToken throw. The
		// Set-Cookie rewrite catches that and keeps the original line.
		StringTokenizer st1 = new StringTokenizer(path_line, "=");
		String temp = st1.nextToken();
		String path_part = st1.nextToken();
		StringBuffer new_path = new StringBuffer();
		if (path_part != null)
		{
			new_path.append(";");
			new_path.append("Path=");
			new_path.append(servlet);
			// The context root comes from getHeaderFromLine with its leading space, hence the
			// trim.
			new_path.append(contextRoot == null ? "" : contextRoot.trim());
		}
		else
		{
			new_path.append(";Path=/");
		}

		return replaceToken.toString() + new_path.toString() + addTokens.toString();
	}

	/**
	 * Each failed attempt, whether getServerURL returns null or the connect or write throws,
	 * increments attemptCount. A failure also turns off cookie routing, and once the count reaches
	 * the table size a ServletException is thrown. For example, with 3 iAWS servers, a failing
	 * sticky server is marked down, then round robin is tried until 3 attempts have failed.
	 * Returns null only for the missing ml-client-id case.
	 */
	private ConnInfo connectToServer(HttpServletRequest request, String dest_path, String server_type, String dest_servlet)
			throws ServletException
	{
		boolean bRetry = true;
		boolean bGetCookies = true;
		int attemptCount = 0;
		String serverurl = "";
		String result[] =
		{ "", "", "" };
		ConnInfo ret = null;
		String conn_details[] =
		{ "", "", "" };
		boolean bMLServer = (server_type.toUpperCase().equals("ML"));

		while (bRetry == true)
		{
			try
			{
				StringBuffer form_conn_url = new StringBuffer();

				String queryString = request.getQueryString();

				// Get an available connection URL for the specified servlet
				try
				{

					result = getServerURL(request, bGetCookies, server_type);
					// The sentinel means no ML client id; returning null makes service answer 400
					// instead of retrying.
					if (result != null && result[0].equals("client_id_error"))
					{
						return null;
					}
					else if (result != null)
					{
						form_conn_url.append(result[0]);
						form_conn_url.append(dest_path);
						if (queryString != null && queryString.length() > 0)
						{
							form_conn_url.append('?');
							form_conn_url.append(queryString);
						}
						conn_details[0] = form_conn_url.toString();
						conn_details[1] = result[0];
						conn_details[2] = result[1];
					}
				}
				catch (Exception e)
				{
					ServletLog.log("getConnURL() Error: " + e, 1);
					result = null;
				}

				if (result != null)
				{
					serverurl = conn_details[1];
					ret = new ConnInfo();
					ret.alias = conn_details[2];
					
					// strip the leading "http://"
					String s = conn_details[1].substring(7);
					// "host:8080" gives port 8080. A missing port, or one that does not parse,
					// falls back to 80.
					StringTokenizer tok = new StringTokenizer(s, ":");
					String str[] =
					{ "", "" };
					str[0] = tok.nextToken();
					if (tok.hasMoreTokens() == false)
					{
						str[1] = "80";
					}
					else
					{
						str[1] = tok.nextToken();
					}
					int port;
					try
					{
						port = Integer.parseInt(str[1]);
					}
					catch (Exception e)
					{
						port = 80;
					}

					ServletLog.log("connectToServer() trying socket(" + str[0] + "," + port + ")", 2);
					Socket socket = new Socket(str[0], port);
					ret.socket = socket;

					// The ML client id is recorded once the socket opens, so later requests with
					// the same id return to this address until the entry expires.
					if (bMLServer == true)
					{
						String address_port = str[0] + ":" + str[1];
						addClientIdToList(address_port, request);
					}

					// A failed write only removes the client id; bRetry is still cleared, and the
					// socket is returned so service goes on to read from it.
					if (copyRequestHeadersSocket(request, socket, dest_servlet, conn_details[2], dest_path, server_type) == false)
					{
						// failed to write header to socket. Perhaps the server
						// is
						// down. remove client-id if ml
						if (bMLServer == true)
						{
							removeClientIdFromList(request);
						}
					}

					bRetry = false;
				}
				else
				{
					attemptCount += 1;

					ServletLog.log("connectToServer: result[] is null! attemptCount: " + attemptCount, 2);
					String errStr = "Redirector: could not find a server to handle request, all servers are down!";

					// go once more
					if (server_type.toUpperCase().equals("IAWS"))
					{
						// A ServletException thrown here is caught by the catch below. That catch
						// counts it again, still finds the limit reached, and rethrows it to
						// service.
						if (attemptCount >= MAX_iAWS_SERVER_NUM)
						{
							throw new ServletException(errStr);
						}
					}
					else
					{
						if (attemptCount >= MAX_ML_SERVER_NUM)
						{
							throw new ServletException(errStr);
						}
					}
					bRetry = true;
					bGetCookies = false;
				}
			}
			catch (Exception e)
			{
				// mark the server down if it is marked as up but we
				// cannot connect
				attemptCount += 1;
				ServletLog.log("connectToServer() Error: " + e.toString() + "; AttemptCount: " + attemptCount, 2);
				// serverurl holds the last address chosen, or "" if no address has been chosen
				// yet, which matches no node. On a match, the node's up flag is cleared so round
				// robin skips it.
				markServerDown(server_type, serverurl);
				if (bMLServer == true)
				{
					removeClientIdFromList(request);
				}
				String errStr = "Redirector: could not find a server to handle request, all servers are down!";
				// go once more
				if (server_type.toUpperCase().equals("IAWS"))
				{
					if (attemptCount >= MAX_iAWS_SERVER_NUM)
					{
						throw new ServletException(errStr);
					}
				}
				else
				{
					if (attemptCount >= MAX_ML_SERVER_NUM)
					{
						throw new ServletException(errStr);
					}
				}
				bRetry = true;
				bGetCookies = false;
			}
		}
		return ret;
	}

	private void markServerDown(String server_type, String server_url)
	{
		if (server_type.toUpperCase().equals("IAWS"))
		{
			for (int i = 0; i < _iAWS_table.size(); ++i)
			{
				ConfigNode node = (ConfigNode) _iAWS_table.elementAt(i);
				if (("http://" + node.getRouteURL()).equals(server_url))
				{
					node.setServerUp(false);
					ServletLog.log(" Server: " + server_url + " IS MARKED DOWN!", 1);
					break;
				}
			}
		}
		else
		{
			for (int i = 0; i < _ML_table.size(); ++i)
			{
				ConfigNode node = (ConfigNode) _ML_table.elementAt(i);
				if (("http://" + node.getRouteURL()).equals(server_url))
				{
					node.setServerUp(false);
					ServletLog.log(" Server: " + server_url + " IS MARKED DOWN!", 1);
					break;
				}
			}
		}

	}

	/**
	 * "abc@node1" gives "abc" and a value without '@' is returned whole. An empty string has no
	 * token and gives null, and a null url throws inside StringTokenizer, which is caught and also
	 * gives null.
	 */
	private String removeAlias(String url)
	{
		try
		{
			StringTokenizer sTok = new StringTokenizer(url, "@");
			if (sTok.hasMoreTokens())
			{
				// got the url without machine alias in it
				return sTok.nextToken();
			}
		}
		catch (Exception e)
		{
			ServletLog.log("removeAlias() session: " + url + " Error: " + e, 1);
		}
		return null;
	}

	/**
	 * Writes the request line, the client's headers, the redirector headers, a blank line and then
	 * the body to the backend socket. Returns false if any write or read fails.
	 */
	private boolean copyRequestHeadersSocket(HttpServletRequest req, Socket server_socket, String servlet,
			String machineAlias, String dest_path, String server_type)
	{
		String header[] = null;
		String req_line_out = "";
		String hdr_out = "";
		int content_length = -1;
		boolean bChunkedData = false;
		OutputStream ostream = null;

		String queryReq = req.getQueryString();
		String sessionId = req.getRequestedSessionId();

		int byte_read = 0;

		try
		{
			ostream = server_socket.getOutputStream();
			ServletLog.log("CLIENT_REQUEST_HEADERS (SOCKET): ", 2);

			// the decoded path is encoded again for the request line
			String request_path = new URI(null, null, dest_path, null).toASCIIString();

			if (queryReq != null && queryReq.length() > 0)
			{
				// With a query, the session id without its alias is inserted for any server type,
				// giving for example "GET /process;jsessionid=abc?x=1 HTTP/1.1". Without a query,
				// it is inserted only for iAWS.
				req_line_out = req.getMethod() + " " + request_path;
				if (sessionId != null && sessionId.length() > 0)
				{
					String removed_alias = removeAlias(sessionId);
					req_line_out += ";jsessionid=" + removed_alias;
				}
				req_line_out += "?" + queryReq + " " + req.getProtocol() + "\r\n";
			}
			else
			{
				req_line_out = req.getMethod() + " " + request_path;
				if (sessionId != null && sessionId.length() > 0
						&& server_type.toUpperCase().equals("IAWS"))
				{
					String removed_alias = removeAlias(sessionId);
					req_line_out += ";jsessionid=" + removed_alias;
				}
				req_line_out += " " + req.getProtocol() + "\r\n";
			}

			ostream.write(req_line_out.getBytes());
			ostream.flush();

			ServletLog.log(req_line_out, 2);

			Enumeration e = req.getHeaderNames();
			while (e.hasMoreElements())
			{
				String nextHeader = (String) e.nextElement();
				String val = req.getHeader(nextHeader);
				// If headers have cookie, strip alias and send
				if (nextHeader.toUpperCase().indexOf("COOKIE") != -1)
				{
					// strip the alias from the session id only, keep the other cookies
					boolean wroteOut = outputHeader(nextHeader, val.replaceAll("(JSESSIONID=[^;@]*)@[^;]*", "$1"), ostream);
					if (wroteOut == false)
					{
						return false;
					}
				}
				else if (nextHeader.toUpperCase().indexOf("CONTENT-LENGTH") != -1)
				{
					String hdr_all = nextHeader + ": " + val;
					// The client's declared length decides how many body bytes are copied below.
					content_length = getContentLength(hdr_all);
					boolean wroteOut = outputHeader(nextHeader, val, ostream);
					if (wroteOut == false)
					{
						return false;
					}
				}
				else if (nextHeader.toUpperCase().indexOf("TRANSFER-ENCODING") != -1)
				{
					String hdr_all = nextHeader + ": " + val;
					header = getHeaderFromLine(hdr_all);
					if (header != null)
					{
						if (header[1].toUpperCase().indexOf("CHUNKED") != -1)
						{
							bChunkedData = true;
						}
					}
					boolean wroteOut = outputHeader(nextHeader, val, ostream);
					if (wroteOut == false)
					{
						return false;
					}
				}
				else if (nextHeader.toUpperCase().equals("CONNECTION"))
				{
					// sent below: the connection to the server serves this request alone
					continue;
				}
				else
				{
					boolean wroteOut = outputHeader(nextHeader, val, ostream);
					if (wroteOut == false)
					{
						return false;
					}
				}
			} // out while

			// prepare headers to be sent to iaws servlet
			hdr_out = "iAWS-Redirector-Prefix" + ": " + servlet + "\r\n";
			hdr_out += "iAWS-Redirector-Addr-Port" + ": " + _redirector_host + ":" + _redirector_port + "\r\n";
			hdr_out += "iAWS-Machine-Alias" + ": " + machineAlias + "\r\n";
			hdr_out += "Connection: close\r\n";
			boolean httpsOn = isHttpsOn(req);
			if (httpsOn)
			{
				hdr_out += "iAWS-Redirector-HTTPS" + ": " + "on" + "\r\n";
			}
			hdr_out = hdr_out + "\r\n";
			ostream.write(hdr_out.getBytes());
			ostream.flush();

			ServletLog.log("\twrote req header> " + hdr_out, 2);

			// content_length = -1 indicates no data in req, no need to procede further
			if (bChunkedData == true)
			{
				// The container hands over the body already decoded, so it is re-chunked here into
				// 512-byte chunks through ChunkEncoder.
				ServletLog.log("copyRequestHeaderSocket() using CHUNKING for socket reads..", 2);

				BufferedInputStream uis_request = new BufferedInputStream(req.getInputStream());
				int val;

				try
				{
					byte chunkedData[] = null;
					byte dataBuff[] = new byte[512];
					int buff_indx = 0;

					val = uis_request.read();
					while (val >= 0)
					{
						++byte_read;
						dataBuff[buff_indx++] = (byte) val;
						// byte_read is a multiple of 512 exactly when dataBuff is full, so each
						// full buffer becomes one chunk.
						if (((byte_read % 512) == 0))
						{
							chunkedData = ChunkEncoder.createChunk(dataBuff);
							if (chunkedData == null)
							{
								// Setting byte_read to -1 marks the copy as failed, so no
								// remaining chunk and no last chunk are sent.
								byte_read = -1;
								break;
							}
							ostream.write(chunkedData);
							ostream.flush();
							chunkedData = null;
							buff_indx = 0;
						}
						val = uis_request.read();
					}

					// just in case there is data still left in dataBuff
					if (byte_read >= 0 && buff_indx > 0)
					{
						byte lastdataBuff[] = new byte[buff_indx];
						for (int i = 0; i < buff_indx; ++i)
						{
							// write bufferd data
							lastdataBuff[i] = dataBuff[i];
						}
						chunkedData = ChunkEncoder.createChunk(lastdataBuff);
						if (chunkedData != null)
						{
							ostream.write(chunkedData);
							ostream.flush();
							chunkedData = null;
							buff_indx = 0;
						}
						else
						{
							byte_read = -1;
						}
					}

					// send last chunk, a '0' followed by the terminating sequence, only if all data was sent
					if (byte_read >= 0)
					{
						ostream.write(ChunkEncoder.createLastChunk().getBytes());
						ostream.flush();
					}

				}
				catch (Exception ex)
				{
					ServletLog.log("readWriteChunkedStream() Error: " + ex.toString(), 1);
					byte_read = -1;
					return false;
				}

				ServletLog.log("Size of chunked data read from client: " + byte_read, 2);

			}
			else if (content_length >= 0)
			{
				// Bytes are buffered and written in 512-byte blocks. Copying stops after
				// content_length bytes or at end of stream, whichever comes first.
				ServletLog.log("copyRequestHeaderSocket() using CONTENT-LENGTH: " + content_length, 2);

				BufferedInputStream uisReader = new BufferedInputStream(req.getInputStream());
				int val;

				try
				{
					byte dataBuff[] = new byte[512];
					int buff_indx = 0;

					ServletLog.log("readWriteByteStream2() start reading/writing stream..", 2);

					// read the data until the streams runs out of data
					val = uisReader.read();
					while (val >= 0)
					{
						++byte_read;
						dataBuff[buff_indx++] = (byte) val;

						if ((byte_read % 512) == 0)
						{
							ostream.write(dataBuff, 0, buff_indx);
							ostream.flush();
							buff_indx = 0;
						}

						if (byte_read == content_length)
						{
							break;
						}

						val = uisReader.read();
					}

					if (buff_indx > 0)
					{
						// write remaining data
						ServletLog.log("readWriteByteStream2() writing remaining bytes: " + buff_indx, 2);
						ostream.write(dataBuff, 0, buff_indx);
						ostream.flush();
						dataBuff = null;
					}

				}
				catch (Exception ex)
				{
					ServletLog.log("readWriteByteStream2() Error: " + ex.toString(), 1);
					return false;
				}
			}
			else
			{
				ServletLog.log("copyRequestHeaderSocket() NO BODY (data) in request..", 2);
			}
			return true;
		}
		catch (Exception e)
		{
			ServletLog.log("copyRequestHeadersSocket() Error: " + e.toString(), 1);
			return false;
		}
	}

	/**
	 * Writes "name: value\r\n" using the platform's default charset. Returns false when the write
	 * throws.
	 */
	private boolean outputHeader(String name, String value, OutputStream ostream)
	{
		try
		{
			String hdr = name + ": " + value;
			ServletLog.log("\twrote header> " + hdr, 2);
			ostream.write((hdr + "\r\n").getBytes());
			ostream.flush();
			return true;
		}
		catch (Exception e)
		{
			ServletLog.log("outputHeader() write Error! " + e.toString(), 1);
			return false;
		}
	}

	/**
	 * For iAWS replies, a Set-Cookie value gets its path rewritten by changeCookiePath. Its
	 * JSESSIONID token then gets "@" plus the alias, so " JSESSIONID=abc;Path=/p" becomes "
	 * JSESSIONID=abc@node1;Path=/p", which getServerURL later reads back. Other headers, ML
	 * cookies and lines that fail to parse are returned unchanged.
	 */
	private String fixServerHeader(String servlet, String server_type, String alias, String header_line, String contextRoot)
	{
		String header[] = null;
		String cookie = "";

		try
		{
			header = getHeaderFromLine(header_line);

			if (header == null)
				return header_line;

			if (header[0].trim().toUpperCase().equals("SET-COOKIE"))
			{
				// change path in cookie only if its for iAWS
				if (server_type.toUpperCase().equals("IAWS"))
				{
					cookie = changeCookiePath(header[1], servlet, contextRoot);

					StringTokenizer st;
					String token = "";
					StringBuffer new_cookie = new StringBuffer();
					ServletLog.log("alias passed in: " + alias, 2);

					st = new StringTokenizer(cookie, ";");
					while (st.hasMoreTokens())
					{
						token = st.nextToken();
						// The match is case-sensitive. A JSESSIONID token that is not the first
						// gets no ';' in front of it.
						if (token.indexOf("JSESSIONID") != -1)
						{
							new_cookie.append(token);
							new_cookie.append("@"); // delimiter before the machine alias
							new_cookie.append(alias);
						}
						else
						{
							if (new_cookie.length() > 0)
							{
								new_cookie.append(";");
							}
							new_cookie.append(token);
						}

					}
					cookie = new_cookie.toString();
					String new_header = header[0] + ": " + cookie;
					return new_header;
				}
				else
				// for ML leave cookies as-is
				{
					return header_line;
				}
			}
		}
		catch (Exception e)
		{
			ServletLog.log("fixServerHeader() Error: " + e, 1);

		}

		return header_line;
	}

	// splits "name:value" into its two parts, or returns null
	private String[] getHeaderFromLine(String line)
	{
		String header[] = new String[2];
		try
		{
			if (line == null)
			{
				return null;
			}
			// Splits at the first colon only. The value keeps its leading space, so "Content-Type:
			// text/html" gives {"Content-Type", " text/html"}, and a status line such as "HTTP/1.1
			// 200 OK" gives null.
			int indx = line.indexOf(':');
			if (indx < 0)
			{
				return null;
			}
			header[0] = line.substring(0, indx);
			header[1] = line.substring(indx + 1);
			return header;
		}
		catch (Exception e)
		{
			ServletLog.log("getHeaderFromLine() Error: " + e, 1);
			return null;
		}
	}

	/**
	 * "Content-Length: 512" gives 512. A line without a colon or a non-numeric value gives -1.
	 */
	private int getContentLength(String line)
	{
		try
		{
			String header[] = getHeaderFromLine(line);
			if (header == null)
			{
				return -1;
			}
			return Integer.parseInt(header[1].trim());
		}
		catch (Exception e)
		{
			ServletLog.log("getContentLength() Error: " + e, 1);
			return -1;
		}
	}

	// reads the status code from a status line such as "HTTP/1.1 200 OK"
	private int getStatus(String line)
	{
		try
		{
			if (line == null)
			{
				return -1;
			}
			StringTokenizer st = new StringTokenizer(line, " ");
			if (!st.hasMoreTokens())
			{
				return -1;
			}
			// The first token is the protocol and the second the code, so "HTTP/1.1 204 No
			// Content" gives 204. A non-numeric code gives -1.
			st.nextToken();
			if (st.hasMoreTokens())
			{
				return Integer.parseInt(st.nextToken());
			}
			return -1;
		}
		catch (Exception e)
		{
			ServletLog.log("getStatus() Error: " + e, 1);
			return -1;
		}
	}

	/**
	 * Stores the client id with the current epoch second, replacing any earlier entry and
	 * restarting its timeout. Expired entries are purged first, so the map is pruned on each
	 * addition. A request without the header adds nothing.
	 */
	private synchronized void addClientIdToList(String address_port, HttpServletRequest request)
	{
		String clientId = request.getHeader("ml-client-id");
		if (clientId == null)
		{
			ServletLog.log("addClientIdToList() client-id is null!", 1);
			return;
		}
		long now = new Date().getTime() / 1000;
		removeExpiredClientIds(now);
		MLClientIdNode newClient = new MLClientIdNode(address_port, now);
		_client_list.put(clientId, newClient);
	}

	// drops client-ids whose timeout has elapsed
	private synchronized void removeExpiredClientIds(long now)
	{
		// Removing through the values iterator also removes the mapping from the Hashtable. The
		// caller already holds this object's lock, which Java locks allow it to take again.
		Iterator it = _client_list.values().iterator();
		while (it.hasNext())
		{
			MLClientIdNode node = (MLClientIdNode) it.next();
			if (now - node.getInTime() > _ml_client_timeout)
			{
				it.remove();
			}
		}
	}

	/**
	 * Called after a failed connect or write, so the next request with this client id is routed
	 * afresh instead of returning to the failed server.
	 */
	private synchronized void removeClientIdFromList(HttpServletRequest request)
	{
		String clientId = request.getHeader("ml-client-id");
		MLClientIdNode node = (MLClientIdNode) _client_list.remove(clientId);

		if (node == null)
		{
			ServletLog.log("Failed to remove ml-client-id from client list: " + clientId, 1);
		}
	}

}
