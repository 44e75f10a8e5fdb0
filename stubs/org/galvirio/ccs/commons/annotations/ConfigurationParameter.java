/*
 * Stand-in for the control framework's configuration parameter annotation.
 */
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field annotation kept at runtime; carries a description, units and maxLength.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParameter {

    String description() default "";

    String units() default "";

    int maxLength() default 0;
}
