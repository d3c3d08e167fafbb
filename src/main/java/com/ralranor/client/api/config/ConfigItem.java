package com.ralranor.client.api.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a config getter as a menu-editable item. The getter ({@code getX} or
 * {@code isX}) must be paired with a public {@code setX} of the same type for the item
 * to be editable; a getter-only item is read-only.
 *
 * <p>Items are listed in the order their backing fields are declared, then by getter name.
 * {@link #min()} / {@link #max()} are optional; an item has a range only when both are set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigItem {

    /** Display label shown in the menu. */
    String name();

    /** Stable, human-readable key identifying this item. */
    String key();

    /** Short help text shown next to the item name. */
    String description() default "";

    /** Group items by section; empty places the item in the default section. */
    String section() default "";

    /** Optional inclusive bounds; the item has a range only when both are set. */
    int min() default Integer.MIN_VALUE;

    /**
     * Upper inclusive bound; left at Integer.MAX_VALUE it counts as unset, so a real bound of
     * exactly MAX_VALUE cannot be expressed.
     */
    int max() default Integer.MAX_VALUE;

    /** Optional unit shown after a number value (e.g. "deg", "ms"); empty for none. */
    String units() default "";

    /** Optional allowed values for a selector-style item. */
    String[] options() default {};

    /** Suggested maximum length for a free-text item. */
    int maxLength() default 24;
}
