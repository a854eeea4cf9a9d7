package hoststub;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for running a planned task by hand: parameters class, method and arg (repeated, in
 * order); answers the method's result as text.
 */
public class PlannedTaskServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String[] arguments = request.getParameterValues("arg");
        Object result;
        try {
            result = PlannedTasks.run(request.getParameter("class"), request.getParameter("method"),
                    arguments == null ? new String[0] : arguments);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(result);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
