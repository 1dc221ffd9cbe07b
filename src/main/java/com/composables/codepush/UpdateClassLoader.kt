/*
 * Builds a child-first class loader over an update's jars, named after its patch number. loadClass
 * returns an already loaded class, else one defined from the jars, and only then asks the
 * installed loader, all under the per-name lock so that concurrent requests define a class only
 * once.
 */
package com.composables.codepush

import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.util.Collections
import java.util.Enumeration

/**
 * A class loader in which the update's code wins.
 *
 * Classes found in the update's jars are loaded from there before the installed class loader is asked;
 * classes under `java.` and everything the update does not carry come from the installed class loader.
 * Resources are likewise looked up in the update first.
 */
internal class UpdateClassLoader(
    patch: Int,
    jars: List<File>,
    installed: ClassLoader,
) : URLClassLoader("codepush-$patch", jars.map { it.toURI().toURL() }.toTypedArray(), installed) {

    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        synchronized(getClassLoadingLock(name)) {
            // Names the jars don't carry fall through to the inherited parent-first lookup.
            val loadedClass = findLoadedClass(name) ?: fromUpdate(name) ?: return super.loadClass(name, resolve)
            if (resolve) resolveClass(loadedClass)
            return loadedClass
        }
    }

    /** The class this update carries, or `null` when it carries none, so the application keeps it. */
    private fun fromUpdate(name: String): Class<*>? {
        // The JVM refuses to let a non-bootstrap loader define java.* classes, so these always
        // come from the parent.
        if (name.startsWith("java.")) return null
        return try {
            findClass(name)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    override fun getResource(name: String): URL? = findResource(name) ?: super.getResource(name)

    override fun getResources(name: String): Enumeration<URL> {
        val fromUpdate = Collections.list(findResources(name))
        // The parent is asked directly because super.getResources would list the update's own URLs
        // again; a name present in both appears twice, update first.
        return Collections.enumeration(fromUpdate + Collections.list(parent.getResources(name)))
    }
}
