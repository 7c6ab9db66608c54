// Stand-in for Capacitor's bridge (see README): not the published library.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An alias for a group of Android permissions. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();
    String[] strings();
}
