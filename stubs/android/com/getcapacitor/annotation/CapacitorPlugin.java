// Stand-in for Capacitor (com.getcapacitor), which no registry here serves in a form that builds
// without AndroidX; written from this app's calls. Names the plugin that the web page calls.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
