// Stand-in for the Elexis host's @Nullable annotation.
package ch.elexis.core.jdt;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {}
