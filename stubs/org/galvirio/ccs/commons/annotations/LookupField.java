/*
 * Stand-in for the control framework's lookup annotation: the launcher fills the field with the
 * components of the tree that the strategy names.
 */
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LookupField {

    enum Strategy {
        CHILDREN, TREE, ANCESTORS, TOP
    }

    Strategy strategy();
}
