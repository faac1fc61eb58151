/*
 * Gradle extension that keeps no state of its own: every property's getter and setter forwards to
 * the generateTs task, so build-script settings land directly on the task's fields.
 */
package net.selriren.tsgen

import java.io.File

open class TypescriptGeneratorPluginExtension {
    /**
     * Assigned by the plugin's apply, and reading or writing any property before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var task: GenerateTypescriptTask

    /**
     * Replaces the src/main/webapp/src/generated default that the plugin gives the task.
     */
    var outputDir: File
        get() = task.outputDir
        set(value) { task.outputDir = value }

    var dataClassNamespaces: List<String>
        get() = task.dataClassNamespaces
        set(value) { task.dataClassNamespaces = value }

    var controllerClassNamespaces: List<String>
        get() = task.controllerClassNamespaces
        set(value) { task.controllerClassNamespaces = value }

    var ignore: List<String>
        get() = task.ignore
        set(value) { task.ignore = value }

    var additionalDataClassSuffixes: List<String>
        get() = task.additionalDataClassSuffixes
        set(value) { task.additionalDataClassSuffixes = value }

    var generateAsClasses: Boolean
        get() = task.generateAsClasses
        set(value) { task.generateAsClasses = value }

    var version9: Boolean
        get() = task.version9
        set(value) { task.version9 = value }

    var skipErrors: Boolean
        get() = task.skipErrors
        set(value) { task.skipErrors = value }

    var deriveEndpointFromControllerNamespace: Boolean
        get() = task.deriveEndpointFromControllerNamespace
        set(value) { task.deriveEndpointFromControllerNamespace = value }
}
