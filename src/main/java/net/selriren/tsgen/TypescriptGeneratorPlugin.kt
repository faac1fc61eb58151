/*
 * Adds a typescriptGenerator extension and a generateTs task that runs after compileKotlin,
 * reading compiled Kotlin classes and writing under src/main/webapp/src/generated.
 */
package net.selriren.tsgen

import java.io.File

import org.gradle.api.Plugin
import org.gradle.api.Project

class TypescriptGeneratorPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        val extension = target.extensions.create("typescriptGenerator", TypescriptGeneratorPluginExtension::class.java)

        target.tasks.create("generateTs", GenerateTypescriptTask::class.java) {
            // Make sure the task we create will be executed after the compileKotlin task
            it.dependsOn(target.getTasksByName("compileKotlin", false))
            it.inputDir = File(target.buildDir.toString() + "/classes/kotlin/main")
            it.outputDir = target.file("src/main/webapp/src/generated")
            // tasks.create runs this block at once, so the extension's task-backed properties work
            // as soon as apply returns.
            extension.task = it
        }
    }
}
