/*
 * Stand-in for the control framework's command annotation: marks a method that the launcher
 * serves at its console.
 */
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    enum CommandType {
        QUERY, ACTION
    }

    String description() default "";

    int level() default 1;

    CommandType type() default CommandType.ACTION;

    /**
     * When true the launcher acknowledges the command before running it; otherwise the method
     * sends its own ack or nack.
     */
    boolean autoAck() default true;
}
