/* Stand-in for the host platform: loggers that write through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers named after classes.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /** Returns the logger of the class. */
    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    /** Fills the "{}" placeholders of the template with the arguments in order. */
    static String format(String template, Object... args) {
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = template.indexOf("{}", from)) >= 0) {
            sb.append(template, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(template.substring(from)).toString();
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String message, Throwable e) {
            if (logger.isLoggable(level)) {
                logger.logp(level, logger.getName(), null, message, e);
            }
        }

        private static Throwable lastThrowable(Object[] args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }

        @Override
        public void error(Throwable e) {
            log(Level.SEVERE, e == null ? null : String.valueOf(e.getMessage()), e);
        }

        @Override
        public void error(String message) {
            log(Level.SEVERE, message, null);
        }

        @Override
        public void error(String template, Object... args) {
            log(Level.SEVERE, format(template, args), lastThrowable(args));
        }

        @Override
        public void error(String message, Throwable e) {
            log(Level.SEVERE, message, e);
        }

        @Override
        public void warn(String template, Object arg) {
            log(Level.WARNING, format(template, arg), arg instanceof Throwable ? (Throwable) arg : null);
        }

        @Override
        public void info(String message) {
            log(Level.INFO, message, null);
        }

        @Override
        public void info(String template, Object... args) {
            log(Level.INFO, format(template, args), lastThrowable(args));
        }
    }
}
