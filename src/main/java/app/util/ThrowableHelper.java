package app.util;

import d4.l_2;

import java.lang.reflect.Method;

import x3.c_2;

public class ThrowableHelper {
    /**
     * Calls Throwable.addSuppressed by reflection only when the lookup found it, and does nothing
     * otherwise. Anything thrown here, including reflection wrappers, is rethrown as is.
     */
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            l_2.q(cause, "cause");
            l_2.q(exception, "exception");
            Method method = AddSuppressedHolder.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ThrowableHelper() {
    }

    public c_2 createStrategy() {
        return new x3.b_2();
    }

    // Relança a exceção sem exigir declaração de exceções verificadas
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so there is no runtime check. The RuntimeException return type
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * As a holder class, its lookup runs once, on first access.
     */
    public static final class AddSuppressedHolder {
        public static final Method addSuppressedMethod;

        static {
            // getMethods lists public methods only. The first addSuppressed taking exactly one
            // Throwable wins. If none is found, the field stays null.
            Method[] methods = Throwable.class.getMethods();
            l_2.p(methods, "throwableMethods");
            int length = methods.length;
            Method found = null;
            for (int index = 0; index < length; index++) {
                Method method = methods[index];
                if (l_2.c(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    l_2.p(parameterTypes, "it.parameterTypes");
                    Object parameterType = null;
                    if (parameterTypes.length == 1) {
                        parameterType = parameterTypes[0];
                    }
                    if (l_2.c(parameterType, Throwable.class)) {
                        found = method;
                        break;
                    }
                }
            }
            addSuppressedMethod = found;
            // Procura getSuppressed; o resultado não é usado
            int length2 = methods.length;
            int index = 0;
            while (index < length2 && !l_2.c(methods[index].getName(), "getSuppressed")) {
                index++;
            }
        }
    }
}
