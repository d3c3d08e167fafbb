/*
 * Lists the classes in a package and its sub-packages: find asks the class loader for every root
 * holding the package path, sends jar roots to scanJar and folder roots to scanFolder, and both
 * add fully qualified names to one shared sorted set. Because of the set, a name found under
 * several roots is loaded once and the list comes out in name order. An I/O or URI error ends the
 * scan early, but the names already gathered are still loaded.
 */
package com.ralranor.client.api.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the classes of a package and of its sub-packages, from class folders and from jars on the
 * class path.
 */
public final class ClassScanner {

    private ClassScanner() {
    }

    public static List<Class<?>> find(String basePackage) {
        // The thread's context loader is preferred; the class's own loader is used when the thread
        // has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassScanner.class.getClassLoader();
        }
        String path = basePackage.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                // Roots with any protocol other than jar or file are skipped.
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    scanJar(jar, path, names);
                } else if ("file".equals(url.getProtocol())) {
                    scanFolder(new File(url.toURI()), basePackage, names);
                }
            }
        } catch (IOException | URISyntaxException e) {
            System.err.println("[Plugins] Could not scan " + basePackage + ": " + e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                // Passing false loads each class without running its static initialisers; a class
                // that fails to load is reported and left out.
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                System.err.println("[Plugins] Could not load " + name + ": " + e);
            }
        }
        return classes;
    }

    private static void scanFolder(File folder, String pkg, TreeSet<String> names) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Each sub-folder extends the package name, so folder c under a.b gives a.b.c.
                scanFolder(file, pkg + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }

    private static void scanJar(JarFile jar, String path, TreeSet<String> names) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing slash keeps com/x from also matching entries under com/xy; cutting six
            // characters drops ".class", so com/x/Foo.class becomes com.x.Foo.
            if (name.startsWith(path + "/") && name.endsWith(".class")) {
                names.add(name.substring(0, name.length() - 6).replace('/', '.'));
            }
        }
    }
}
