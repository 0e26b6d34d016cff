package au.com.dorrodor.izpack.install;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

/**
 * This class is a custom log appender to forward log message to izpack progress window
 */
public class izPackLogAppender extends AppenderBase<ILoggingEvent> {
    /**
     * Every event is forwarded to this handler, which must not be null.
     */
    private AbstractUIProcessHandler handler;

    /**
     * Creates the appender forwarding to the given process handler
     * 
     * @param handler
     */
    public izPackLogAppender(AbstractUIProcessHandler handler) {
        this.handler = handler;
    }

    /**
     * The append method is invoked for each logging event. Route each message
     * to the izpack progress bar window.
     * 
     * @param event
     */
    @Override
    protected void append(ILoggingEvent event) {
        /* Log output to the izpack progress bar window. Indicate if the message contains error context or not */
        handler.logOutput(event.getFormattedMessage(), event.getLevel() != Level.INFO);
    }
}
