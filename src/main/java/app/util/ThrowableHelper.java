/*
 * Adds a suppressed exception by calling Throwable.addSuppressed through reflection, and does
 * nothing when that method cannot be found. The lookup runs once, in the holder's static
 * initializer on first use. Any throwable caught in addSuppressed, including a failed null check
 * or InvocationTargetException from the reflective call, is rethrown as is without being declared.
 * createStrategy separately supplies Kotlin's fallback thread-local random.
 */
package app.util;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class ThrowableHelper {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = AddSuppressedHolder.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw never completes; it only lets the compiler
            // treat the branch as terminating.
            throw sneakyThrow(thrown);
        }
    }

    public ThrowableHelper() {
    }

    public Random createStrategy() {
        return new FallbackThreadLocalRandom();
    }

    // Relança a exceção sem exigir declaração de exceções verificadas
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged and
        // callers need no throws clause.
        throw (T) thrown;
    }

    public static final class AddSuppressedHolder {
        public static final Method addSuppressedMethod;

        static {
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
            int length = methods.length;
            Method found = null;
            for (int index = 0; index < length; index++) {
                Method method = methods[index];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    Object parameterType = null;
                    // Only the overload taking exactly one Throwable parameter is accepted; if
                    // none matches, the method stays null.
                    if (parameterTypes.length == 1) {
                        parameterType = parameterTypes[0];
                    }
                    if (Intrinsics.areEqual(parameterType, Throwable.class)) {
                        found = method;
                        break;
                    }
                }
            }
            addSuppressedMethod = found;
            // Procura getSuppressed; o resultado não é usado
            int length2 = methods.length;
            int index = 0;
            while (index < length2 && !Intrinsics.areEqual(methods[index].getName(), "getSuppressed")) {
                index++;
            }
        }
    }
}
