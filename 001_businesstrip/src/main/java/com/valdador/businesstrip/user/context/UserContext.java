/*
 * Returns the user name stored as the session attribute "username" of the request bound to the
 * current thread. Outside a request, or when that attribute is absent, userName throws
 * IllegalStateException instead of returning null.
 */
package com.valdador.businesstrip.user.context;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Component
public class UserContext {

    public String userName() {
        final RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            final String user = (String) requestAttributes.getAttribute("username", RequestAttributes.SCOPE_SESSION);
            if (user != null) {
                return user;
            }
        }
        throw new IllegalStateException("UserContext is not active!");
    }

}
