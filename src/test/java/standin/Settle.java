package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the SDK's threads and the main looper run until a condition holds or the time is up. */
public final class Settle {
    private Settle() {
    }

    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        return until(condition, 5000);
    }

    public static boolean until(BooleanSupplier condition, int ms) throws InterruptedException {
        for (int waited = 0; ; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (waited >= ms) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
