/*
 * Stand-in for the control framework's command argument annotation.
 */
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {

    String name() default "";

    String description() default "";

    /**
     * Used when the argument is missing; empty means the argument is required.
     */
    String defaultValue() default "";
}
