/*
 * Servlet that answers every request only by writing the request's server name to the servlet log,
 * sending no body.
 */
package welredex.redirector;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Counter extends HttpServlet 
{
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        log( "Counter Servlet: Server: " + req.getServerName() );
    }
}
