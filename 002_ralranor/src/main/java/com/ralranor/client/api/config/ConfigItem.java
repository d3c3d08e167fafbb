/*
 * Runtime-visible annotation describing one config entry on a method or field: key, name,
 * description, integer bounds and options.
 */
package com.ralranor.client.api.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface ConfigItem {
    String key();
    String name();
    String description() default "";
    // Unset bounds default to the full int range.
    int min() default Integer.MIN_VALUE;
    int max() default Integer.MAX_VALUE;
    String[] options() default {};
}
