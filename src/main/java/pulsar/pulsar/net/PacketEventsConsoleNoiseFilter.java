/*
 * Keeps known noisy console lines out of the log by applying one predicate, shouldSuppress, to
 * both java.util.logging and Log4j. install checks and sets the installed flag and then sets up
 * both sides. On the JUL side, each chosen logger's existing filter is wrapped. On the Log4j side,
 * a dynamic proxy of Log4j's core Filter is attached to the root logger, the root LoggerConfig and
 * the loggers of the current configuration. Both sides pull a logger name, a message and a
 * throwable out of the event and pass them to shouldSuppress, which lowercases them and matches
 * fixed substrings. Setup failures are swallowed, so logging goes on unfiltered when a step fails.
 */
package pulsar.pulsar.net;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Filters known PacketEvents, Netty and startup console noise out of the JUL and Log4j loggers.
 */
public final class PacketEventsConsoleNoiseFilter {

    /**
     * Set before either install step runs, so a failure inside them does not lead to a retry on a
     * later install call; volatile makes the flag visible across threads.
     */
    public static volatile boolean installed;

    /** JUL keeps named loggers only weakly, so the filtered ones are held here. */
    private static final List<Logger> filteredLoggers = new CopyOnWriteArrayList<>();

    public static void install() {
        if (installed) return;
        installed = true;

        installJulFilter();
        installLog4jFilter();
    }

    public static void installJulFilter() {
        try {
            // The empty name gives the JUL root logger. A JUL logger's filter runs only for
            // records logged on that logger itself, not for records passed up from child loggers,
            // so each noisy logger named below gets its own filter.
            installJulFilter(Logger.getLogger(""));
            installJulFilter(Logger.getLogger("io.netty.util.concurrent.DefaultPromise"));
            // Both the names under pulsar.internal.shaded and the plain PacketEvents names are
            // covered, so the filter applies whichever copy of the classes is logging.
            installJulFilter(Logger.getLogger("pulsar.internal.shaded.com.github.retrooper.packetevents.PacketEventsAPI"));
            installJulFilter(Logger.getLogger("pulsar.internal.shaded.io.github.retrooper.packetevents.injector.connection.ServerConnectionInitializer"));
            installJulFilter(Logger.getLogger("pulsar.internal.shaded.com.github.retrooper.packetevents.util.PacketEventsImplHelper"));
            installJulFilter(Logger.getLogger("com.github.retrooper.packetevents.PacketEventsAPI"));
            installJulFilter(Logger.getLogger("com.github.retrooper.packetevents.util.PacketEventsImplHelper"));
            installJulFilter(Logger.getLogger("io.github.retrooper.packetevents.injector.connection.ServerConnectionInitializer"));
        } catch (Throwable ignored) {}
    }

    public static void installJulFilter(Logger logger) {
        if (logger == null) return;
        // A logger passed here twice gets a second wrapping filter around the first, and it is
        // added to the list twice.
        filteredLoggers.add(logger);

        // The earlier filter is captured so the new one chains to it: a record passes only if
        // shouldSuppress declines it and the earlier filter, if any, also accepts it.
        final Filter previous = logger.getFilter();
        logger.setFilter(new Filter() {
            @Override
            public boolean isLoggable(LogRecord record) {
                // A null record reaches shouldSuppress as three nulls, which become empty strings
                // there and match no pattern, so the decision falls to the earlier filter.
                if (shouldSuppress(record == null ? null : record.getLoggerName(),
                        record == null ? null : record.getMessage(),
                        record == null ? null : record.getThrown())) {
                    return false;
                }
                return previous == null || previous.isLoggable(record);
            }
        });
    }

    public static void installLog4jFilter() {
        try {
            // Log4j is looked up by name so this class runs without it; if the classes are absent,
            // Class.forName throws and the outer catch leaves only the JUL filter in place.
            Class<?> logManagerClass = Class.forName("org.apache.logging.log4j.LogManager");
            Class<?> coreFilterClass = Class.forName("org.apache.logging.log4j.core.Filter");
            Class<?> resultClass = Class.forName("org.apache.logging.log4j.core.Filter$Result");
            // DENY drops the event; NEUTRAL leaves the decision to later filters and the level
            // checks, so events that match no pattern log as before.
            Object deny = Enum.valueOf(resultClass.asSubclass(Enum.class), "DENY");
            Object neutral = Enum.valueOf(resultClass.asSubclass(Enum.class), "NEUTRAL");

            InvocationHandler handler = (proxy, method, args) -> {
                // Only the filter overloads, which return Filter.Result, are judged. Log4j calls
                // them either with a single LogEvent or with a logger, level, marker, message and
                // further arguments, and the extract helpers below handle both shapes by probing
                // each argument.
                if (method.getReturnType() == resultClass && "filter".equals(method.getName())) {
                    String loggerName = extractLoggerName(args);
                    String message = extractLog4jMessage(args);
                    Throwable thrown = extractThrowable(args);
                    return shouldSuppress(loggerName, message, thrown) ? deny : neutral;
                }
                // The remaining interface methods get fixed answers: the two match getters give
                // NEUTRAL, boolean methods false, int methods 0 and all others null.
                if ("getOnMatch".equals(method.getName()) || "getOnMismatch".equals(method.getName())) {
                    return neutral;
                }
                if (method.getReturnType() == boolean.class) return false;
                if (method.getReturnType() == int.class) return 0;
                return null;
            };

            // A single proxy instance is shared by every place it is attached below.
            Object filter = Proxy.newProxyInstance(
                    PacketEventsConsoleNoiseFilter.class.getClassLoader(),
                    new Class[]{coreFilterClass},
                    handler
            );

            Object rootLogger = logManagerClass.getMethod("getRootLogger").invoke(null);
            // tryInvoke skips a target without a matching addFilter, so a failure on the root
            // logger does not stop the configuration steps below.
            tryInvoke(rootLogger, "addFilter", new Class[]{coreFilterClass}, new Object[]{filter});

            try {
                Object context = logManagerClass.getMethod("getContext", boolean.class).invoke(null, false);
                Object configuration = context.getClass().getMethod("getConfiguration").invoke(context);
                Object rootConfig = configuration.getClass().getMethod("getRootLogger").invoke(configuration);
                tryInvoke(rootConfig, "addFilter", new Class[]{coreFilterClass}, new Object[]{filter});

                try {
                    // getLoggers maps names to LoggerConfig objects, and each gets the same proxy;
                    // this inner try lets a failure here still reach updateLoggers.
                    Object loggers = configuration.getClass().getMethod("getLoggers").invoke(configuration);
                    if (loggers instanceof Map<?, ?>) {
                        for (Object value : ((Map<?, ?>) loggers).values()) {
                            tryInvoke(value, "addFilter", new Class[]{coreFilterClass}, new Object[]{filter});
                        }
                    }
                } catch (Throwable ignored) {}

                // Makes the context refresh its loggers from the changed configuration so the
                // added filters take effect.
                tryInvoke(context, "updateLoggers", new Class[0], new Object[0]);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Looks the method up by exact parameter types among the target's public methods; a null
     * target, a missing method or a failing call is ignored.
     */
    public static void tryInvoke(Object target, String method, Class<?>[] types, Object[] args) {
        if (target == null) return;
        try {
            target.getClass().getMethod(method, types).invoke(target, args);
        } catch (Throwable ignored) {}
    }

    /**
     * Arguments are probed in order and the first that yields a name wins: getLoggerName, then
     * getLoggerFqcn, then getName. getName counts only on an object whose class name contains
     * Logger or LogEvent, so a name from some other argument such as a marker is not taken.
     */
    public static String extractLoggerName(Object[] args) {
        if (args == null) return null;
        for (Object arg : args) {
            if (arg == null) continue;
            Object value = invokeNoArg(arg, "getLoggerName");
            if (value != null) return value.toString();
            value = invokeNoArg(arg, "getLoggerFqcn");
            if (value != null) return value.toString();
            value = invokeNoArg(arg, "getName");
            String className = arg.getClass().getName();
            if (value != null && (className.contains("Logger") || className.contains("LogEvent"))) return value.toString();
        }
        return null;
    }

    /**
     * For each argument, a getMessage result is preferred, formatted if it offers
     * getFormattedMessage; next the argument's own getFormattedMessage; last a plain character
     * sequence. With logger, level, marker and "text" as arguments, the first three typically
     * yield nothing and "text" comes back unformatted.
     */
    public static String extractLog4jMessage(Object[] args) {
        if (args == null) return null;
        for (Object arg : args) {
            if (arg == null) continue;

            Object message = invokeNoArg(arg, "getMessage");
            if (message != null) {
                Object formatted = invokeNoArg(message, "getFormattedMessage");
                return formatted == null ? message.toString() : formatted.toString();
            }

            Object formatted = invokeNoArg(arg, "getFormattedMessage");
            if (formatted != null) return formatted.toString();

            if (arg instanceof CharSequence) return arg.toString();
        }
        return null;
    }

    /**
     * A Throwable argument is returned directly; otherwise getThrown, as on a LogEvent, and then
     * getThrowable, as on a Message, are tried on each argument.
     */
    public static Throwable extractThrowable(Object[] args) {
        if (args == null) return null;
        for (Object arg : args) {
            if (arg instanceof Throwable) return (Throwable) arg;
            if (arg == null) continue;

            Object thrown = invokeNoArg(arg, "getThrown");
            if (thrown instanceof Throwable) return (Throwable) thrown;

            thrown = invokeNoArg(arg, "getThrowable");
            if (thrown instanceof Throwable) return (Throwable) thrown;
        }
        return null;
    }

    /**
     * Only public no-argument methods are found; any failure, including an exception thrown by the
     * method, gives null, so callers cannot tell a missing method from a null result.
     */
    public static Object invokeNoArg(Object target, String method) {
        if (target == null) return null;
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean shouldSuppress(String loggerName, String message, Throwable thrown) {
        final String logger = loggerName == null ? "" : loggerName.toLowerCase(Locale.ROOT);
        final String msg = message == null ? "" : message.toLowerCase(Locale.ROOT);
        // Startup lines are matched on the message alone and before the stack trace is rendered,
        // so those lines skip that work.
        if (shouldSuppressQuietStartupLine(msg)) return true;
        final String throwableText = thrown == null ? "" : stackTraceText(thrown).toLowerCase(Locale.ROOT);
        // Joining logger name, message and trace lets each pattern below be a set of contains
        // tests over all three; the pieces of one pattern may come from different parts, such as a
        // logger name and a frame in the trace.
        final String full = (logger + "\n" + msg + "\n" + throwableText).toLowerCase(Locale.ROOT);

        // Matches a disconnect handled in PacketEventsImplHelper that fails at getProtocolManager,
        // but only when the text also points to a null getAPI() result.
        if (full.contains("packeteventsimplhelper.handledisconnection") && full.contains("getprotocolmanager")) {
            if (full.contains("packetevents.getapi()") || full.contains("return value of") || full.contains("getapi() is null")) {
                return true;
            }
        }

        // Task registration attempts from a disabled plugin involving PacketEvents.
        if (full.contains("plugin attempted to register task while disabled") && full.contains("packetevents")) {
            if (full.contains("craftscheduler.validate") || full.contains("bukkitglobalregionscheduler")
                    || full.contains("compensatedworld.stoppredicting") || full.contains("checkmanagerlistener")) {
                return true;
            }
        }

        // Reads from an already closed jar while PacketEvents is handling a channel or loading classes.
        if (full.contains("zip file closed") && full.contains("packetevents")
                && (full.contains("serverchannelhandler.channelread") || full.contains("pluginclassloader.findclass")
                || full.contains("jarfile.getjarentry"))) {
            return true;
        }

        // The phrase must be in the message itself, while the handler name may be anywhere.
        // Example: "Duplicate handler name: pe-decoder" lowercases to contain both "duplicate
        // handler name" and "pe-decoder", so it is suppressed.
        final boolean duplicatePeHandler = msg.contains("duplicate handler name")
                && (full.contains("pe-decoder") || full.contains("pe-encoder") || full.contains("pe-connection") || full.contains("serverconnectioninitializer"));
        final boolean lateInjection = msg.contains("late injection detected")
                || (msg.contains("failed to inject into an existing channel") && full.contains("packetevents"));

        if (duplicatePeHandler || lateInjection) return true;

        // All five pieces must appear together, such as a DefaultPromise listener failure from
        // ServerConnectionInitializer's operationComplete at getProtocolManager; if any one is
        // missing, the record passes.
        return full.contains("io.netty.util.concurrent.defaultpromise")
                && full.contains("serverconnectioninitializer")
                && full.contains("operationcomplete")
                && full.contains("getprotocolmanager")
                && full.contains("packetevents");
    }

    /** Matches known startup chatter lines. */
    public static boolean shouldSuppressQuietStartupLine(String msg) {
        // The phrases are lowercase, so the input must already be lowercased, as shouldSuppress
        // passes it; a mixed-case message would not match.
        if (msg == null || msg.isEmpty()) return false;
        return msg.contains("registering packets")
                || msg.contains("registering tick schedulers")
                || msg.contains("registering singular bukkit event")
                || msg.contains("fix-1_21-placement-rotation")
                || msg.contains("this option is known to cause issues with pulsarac")
                || msg.contains("please disable this option in your viaversion configuration")
                || msg.contains("pulsarac has detected that you have installed viabackwards on a 1.21.2+ server")
                || msg.contains("this setup is currently unsupported and you will experience issues with older clients using vehicles")
                || msg.contains("loading block mappings for v_1_21_4/17")
                || msg.contains("finished loading block mappings for v_1_21_4/17");
    }

    /**
     * Renders the throwable and its causes, at most 12 in all, which also ends a cause chain that
     * loops back on itself. Each gives a "class:message" line and then one "class.method" line per
     * frame, with no file or line numbers, so a pattern such as "serverchannelhandler.channelread"
     * matches a frame directly.
     */
    public static String stackTraceText(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        int depth = 0;
        Throwable current = throwable;
        while (current != null && depth++ < 12) {
            builder.append(current.getClass().getName()).append(':').append(current.getMessage()).append('\n');
            for (StackTraceElement element : current.getStackTrace()) {
                builder.append(element.getClassName()).append('.').append(element.getMethodName()).append('\n');
            }
            current = current.getCause();
        }
        return builder.toString();
    }
}
