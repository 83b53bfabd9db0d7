/* Stand-in for the host platform: loggers that write warnings and errors to standard error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        // This stub drops debug, info and trailing args, and reports debug off; the platform's
        // loggers honour their configured levels.
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
            }

            @Override
            public void info(String msg, Object... args) {
            }

            @Override
            public void warn(String msg, Object... args) {
                System.err.println("WARN " + name + ": " + msg);
            }

            @Override
            public void warn(String msg, Throwable t) {
                System.err.println("WARN " + name + ": " + msg + ": " + t);
            }

            @Override
            public void error(String msg, Object... args) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                System.err.println("ERROR " + name + ": " + msg + ": " + t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
