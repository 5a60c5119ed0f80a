package unnamed;

import java.lang.reflect.Method;

/** Calls methods the platform hides. */
public final class ReflectUtil {
    /**
     * Static helpers only; never instantiated.
     */
    private ReflectUtil() {
    }

    /** Returns the method's result, or null when it cannot be called. */
    public static Object invoke(Method method, Object target, Object... args) {
        // Any failure gives null, whether access is refused, the arguments do not match or the
        // method throws. A null result is therefore the same whether the call failed or the method
        // returned null.
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
