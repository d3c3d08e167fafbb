/*
 * Checks ClassScanner.find on a package name in two settings: the test's own class folder, and a
 * jar built in a temporary folder. The jar is loaded through a separate class loader set as the
 * thread's context loader. Both tests expect classes from sub-packages as well, and nothing from
 * outside the package.
 */
package com.ralranor.client.api.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassScannerTest {

    /**
     * Resource paths of the two compiled classes that are copied into the test jar.
     */
    private static final String EVENT = "com/ralranor/client/api/event/Subscribe.class";
    private static final String PLUGIN = "com/ralranor/client/api/plugin/Plugin.class";

    @Test
    void findsPackageAndSubPackagesInClassFolder() {
        List<String> names = names(ClassScanner.find("com.ralranor.client.api"));
        assertTrue(names.contains("com.ralranor.client.api.event.Subscribe"));
        assertTrue(names.contains("com.ralranor.client.api.plugin.PluginManager"));
        assertTrue(names.contains("com.ralranor.client.api.util.ClassScanner"));
        // The trailing dot keeps out any package whose name merely begins with the same letters.
        assertTrue(names.stream().allMatch(n -> n.startsWith("com.ralranor.client.api.")));
    }

    @Test
    void findsClassesInJar(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("plugins.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Laid out as the jar tool lays it out: folders first, then the class files.
            for (String entry : new String[]{"com/", "com/ralranor/", "com/ralranor/client/",
                    "com/ralranor/client/api/", "com/ralranor/client/api/event/",
                    "com/ralranor/client/api/plugin/"}) {
                out.putNextEntry(new JarEntry(entry));
            }
            for (String entry : new String[]{EVENT, PLUGIN}) {
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
                    // The class files are copied from the test's own class path, so the jar holds
                    // the same bytes.
                    in.transferTo(out);
                }
            }
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // With a null parent, only the jar and the platform's classes can be reached, so the jar's
        // classes cannot be found through the test's loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            // find is expected to use the thread's context loader, so setting it here points the
            // scan at the jar.
            thread.setContextClassLoader(loader);
            List<Class<?>> found = ClassScanner.find("com.ralranor.client.api");
            assertEquals(List.of("com.ralranor.client.api.event.Subscribe",
                    "com.ralranor.client.api.plugin.Plugin"), names(found));
            // Each class must come from the jar's loader, not be the copy the test's loader
            // already has.
            assertTrue(found.stream().allMatch(c -> c.getClassLoader() == loader));
        } finally {
            // The earlier loader is put back even when an assertion fails, so later tests scan the
            // normal class path.
            thread.setContextClassLoader(previous);
        }
    }

    private static List<String> names(List<Class<?>> classes) {
        return classes.stream().map(Class::getName).collect(Collectors.toList());
    }
}
