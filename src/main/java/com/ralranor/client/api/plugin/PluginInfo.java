/*
 * Marks a class as a loadable plugin and supplies its display metadata. It is kept at runtime
 * because the manager reads it reflectively. Only name is required.
 */
package com.ralranor.client.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginInfo {
    String name();

    String description() default "";

    boolean enabledByDefault() default true;

    /**
     * Lower values sort first in the plugin list; ties are broken by case-insensitive name.
     */
    int order() default 100;

    boolean beta() default false;

    String author() default "";
}
