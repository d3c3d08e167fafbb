/*
 * Runtime-visible class annotation whose value is the group's cache key and JSON file name in
 * ConfigManager.
 */
package com.ralranor.client.api.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigGroup {
    String value();
}
