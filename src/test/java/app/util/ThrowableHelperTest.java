/*
 * Checks that ThrowableHelper.addSuppressed attaches the second exception to the first and throws
 * on null, and that createStrategy returns a usable random source.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThrowableHelperTest {
    @Test
    public void addsTheSuppressedExceptionAndRejectsNull() {
        Exception cause = new Exception("cause");
        Exception other = new IllegalStateException("other");
        new ThrowableHelper().addSuppressed(cause, other);
        // Exactly the one added exception is attached.
        assertArrayEquals(new Throwable[]{other}, cause.getSuppressed());
        try {
            new ThrowableHelper().addSuppressed(cause, null);
            // This line is reached only if null was accepted, which fails the test.
            throw new AssertionError("null accepted");
        } catch (NullPointerException expected) {
            // The NullPointerException message must contain "exception".
            assertTrue(expected.getMessage().contains("exception"));
        }
    }

    @Test
    public void createStrategyGivesAWorkingRandomSource() {
        int value = new ThrowableHelper().createStrategy().nextInt(10);
        // nextInt(10) must land in 0 to 9.
        assertTrue(value >= 0 && value < 10);
    }
}
