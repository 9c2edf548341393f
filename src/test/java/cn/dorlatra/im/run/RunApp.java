/*
 * Runs the AppScreen Robolectric class through JUnitCore, prints the trace of each failure to
 * standard error, and exits with status 0 on success, 1 otherwise.
 */
package cn.dorlatra.im.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main() for exec:exec: runs {@link AppScreen} under Robolectric outside surefire. */
public final class RunApp {
    private RunApp() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
