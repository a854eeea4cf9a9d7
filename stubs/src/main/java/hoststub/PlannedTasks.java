package hoststub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Stand-in for the host's planned tasks: a task names a public static method (class, method name,
 * string arguments); the host runs it and shows its result.
 */
public final class PlannedTasks {

    private PlannedTasks() {
    }

    public static Object run(String className, String methodName, String... arguments) throws Exception {
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Method method = Class.forName(className, true, Host.class.getClassLoader()).getMethod(methodName, types);
        if (!Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException(className + "." + methodName + " is not static");
        }
        try {
            return method.invoke(null, (Object[]) arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
