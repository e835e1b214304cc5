// Stand-in for the Icepick 3 runtime, written for this app; not the library's code.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the target's $$Icepick injector saves and restores. The injectors are
 * checked in by hand; nothing processes this annotation.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {

    /** The Bundler for the field; Bundler.class itself means none. */
    @SuppressWarnings("rawtypes")
    Class<? extends Bundler> value() default Bundler.class;
}
