package hoststub;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/** Stand-in for the host's sign-in: every session belongs to the user of the setting session.user. */
public class SignInFilter implements Filter {

    private final String user;

    public SignInFilter(String user) {
        this.user = user;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession();
        if (session.getAttribute("username") == null) {
            session.setAttribute("username", user);
        }
        chain.doFilter(request, response);
    }
}
