/*
 * Generates TypeScript sources from the project's compiled classes, reading them by reflection
 * through a URLClassLoader built from the input directory plus the jars of the Spring, JPA,
 * servlet and Kotlin libraries the task itself was loaded with. Each out-of-date class file is
 * sorted by its package: classes in a controller namespace that carry @RestController become
 * Angular ngx-resource files, and classes in a data namespace become interfaces, classes or enum
 * unions. getTypescriptTypeName maps each Kotlin type and collects the data and entity names it
 * meets into an import set, which getImportLines turns into imports of kebab-case files. A per-run
 * set of written names stops two classes from writing the same file twice, and removed class files
 * delete their output unless that name was rewritten in the same run.
 */
package net.selriren.tsgen

import jakarta.persistence.Entity
import jakarta.persistence.EntityManager
import jakarta.servlet.http.HttpServletRequest

import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Date
import java.util.HashSet
import java.util.UUID

import kotlin.enums.EnumEntries
import kotlin.jvm.functions.Function0
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.full.functions
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.incremental.IncrementalTaskInputs
import org.gradle.api.tasks.incremental.InputFileDetails
import org.springframework.core.io.InputStreamResource
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.repository.PagingAndSortingRepository
import org.springframework.http.HttpEntity
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.oauth2.core.oidc.user.OidcUser
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PatchMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.servlet.ModelAndView

/**
 * Gradle task whose action runs once per build, handling added or changed class files first and
 * then removed ones.
 */
open class GenerateTypescriptTask : DefaultTask() {
    /**
     * Root of the compiled classes; each file's path relative to it gives its package and class
     * name.
     */
    @InputDirectory
    lateinit var inputDir: File

    /**
     * Every file is written directly into this directory, sibling files included, and a
     * non-incremental run empties it first.
     */
    @OutputDirectory
    lateinit var outputDir: File

    /**
     * Sets the number of "../" steps in the ApiResource import path and the number of
     * sibling-generation passes per data class.
     */
    @Input
    var nestingLevel = 3

    /**
     * When set, it becomes the prefix for every controller and replaces the per-controller name.
     */
    @Input
    @Optional
    var endpoint: String? = null

    /**
     * Files are generated only for classes whose package equals an entry, while type references
     * match an entry or any package below it.
     */
    @Input
    var dataClassNamespaces = listOf<String>()

    /**
     * Checked before dataClassNamespaces, so a package listed in both is treated as controllers.
     */
    @Input
    var controllerClassNamespaces = listOf<String>()

    /**
     * Whole package names only; a class in a subpackage of an ignored package is still processed.
     */
    @Input
    var ignore = listOf<String>()

    /**
     * "Data" and empty entries are dropped before use, so only other suffixes produce sibling
     * files.
     */
    @Input
    var additionalDataClassSuffixes = listOf<String>()

    @Input
    var generateAsClasses = false

    @Input
    var version9 = false

    /**
     * When true, a property whose type cannot be mapped is logged and left out instead of failing
     * the build.
     */
    @Input
    var skipErrors = false

    /**
     * Puts the controller's package in front of its name in the prefix; it has no effect while
     * endpoint is set.
     */
    @Input
    var deriveEndpointFromControllerNamespace = false

    @TaskAction
    fun generate(inputs: IncrementalTaskInputs) {
        // reset target dir
        if (!inputs.isIncremental) {
            // Only a full rebuild clears old output; an incremental run leaves the other files in
            // place.
            project.delete(outputDir.listFiles())
        }

        // create special classloader to load compiled classes from project
        val urls = arrayOf<URL>(
            // project
            inputDir.toURI().toURL(),

            // spring rest
            RestController::class.java.protectionDomain.codeSource.location,
            InputStreamResource::class.java.protectionDomain.codeSource.location,

            // KT runtime
            Function0::class.java.protectionDomain.codeSource.location,

            // Jpa
            EntityManager::class.java.protectionDomain.codeSource.location,

            // servlet-api
            HttpServletRequest::class.java.protectionDomain.codeSource.location,

            // spring-data
            JpaRepository::class.java.protectionDomain.codeSource.location,
            PagingAndSortingRepository::class.java.protectionDomain.codeSource.location,

            // spring-security
            UserDetails::class.java.protectionDomain.codeSource.location,
            OidcUser::class.java.protectionDomain.codeSource.location,

            // ModelAndView
            ModelAndView::class.java.protectionDomain.codeSource.location,

            // enum entries (enum.entries)
            EnumEntries::class.java.protectionDomain.codeSource.location,
        )
        // Constructed without an explicit parent, so JDK classes come from the system loader and
        // are shared, while library classes such as Unit or HttpEntity are loaded again here and
        // differ from the task's own copies.
        val classLoader = URLClassLoader(urls)

        // Annotations are loaded through the project loader so they match what the project's
        // classes carry; the checks below still compare by name.
        val restControllerAnnotationClass =
            classLoader.loadClass(RestController::class.qualifiedName) as Class<out Annotation>

        val requestMappingAnnotationClass =
            classLoader.loadClass(RequestMapping::class.qualifiedName) as Class<out Annotation>
        val getMappingAnnotationClass =
            classLoader.loadClass(GetMapping::class.qualifiedName) as Class<out Annotation>
        val postMappingAnnotationClass =
            classLoader.loadClass(PostMapping::class.qualifiedName) as Class<out Annotation>
        val putMappingAnnotationClass =
            classLoader.loadClass(PutMapping::class.qualifiedName) as Class<out Annotation>
        val patchMappingAnnotationClass =
            classLoader.loadClass(PatchMapping::class.qualifiedName) as Class<out Annotation>
        val deleteMappingAnnotationClass =
            classLoader.loadClass(DeleteMapping::class.qualifiedName) as Class<out Annotation>
        // All mapping variants are handed on together so the resource text can treat each as a
        // request mapping.
        val requestMappingAnnotationClasses = listOf(
            requestMappingAnnotationClass,
            getMappingAnnotationClass,
            postMappingAnnotationClass,
            putMappingAnnotationClass,
            patchMappingAnnotationClass,
            deleteMappingAnnotationClass,
        )

        val requestBodyAnnotationClass = classLoader.loadClass(RequestBody::class.qualifiedName) as Class<out Annotation>
        val requestParamAnnotationClass = classLoader.loadClass(RequestParam::class.qualifiedName) as Class<out Annotation>
        val pathVariableAnnotationClass = classLoader.loadClass(PathVariable::class.qualifiedName) as Class<out Annotation>

        // Holds lower-case names written in this run; controllers and data classes share it, so a
        // FooController and a data class Foo both target foo.ts and only the first one processed
        // writes it.
        val generated = mutableSetOf<String>()

        inputs.outOfDate { change ->
            // only compiled classes can be loaded from the input directory
            if (change.file.extension != "class")
                return@outOfDate

            val relativeInputFile = getRelativeInputFile(change)

            // A class file at the root of inputDir has no parent directory and yields a null
            // namespace, which matches none of the lists.
            val namespace = getNamespace(relativeInputFile)
            if (namespace != null && namespace in ignore)
                return@outOfDate

            if (namespace in controllerClassNamespaces) {
                // Controller class

                val outputFileName = relativeInputFile.nameWithoutExtension.removeSuffix("Controller")
                val outputFile = outputDir.resolve(getDataClassTypescriptFileNameWithoutExtension(outputFileName) + ".ts")

                // Prevents a second class with the same base name, differing only in case, from
                // overwriting a file already written in this run.
                if (generated.any { it.lowercase() == outputFileName.lowercase() })
                    return@outOfDate

                val controllerClass = loadClass(relativeInputFile, classLoader, namespace)

                // Classes in a controller package without @RestController, such as helpers,
                // produce no file.
                if (controllerClass.annotations.none { it.annotationClass.qualifiedName == restControllerAnnotationClass.name })
                    return@outOfDate

                // KClass.functions also contains inherited members such as equals and toString,
                // not just the mapped endpoints.
                val controllerFunctions = controllerClass.kotlin.functions

                // With endpoint null and deriving on, package com.x.api and name Order give
                // "com.x.api.Order"; with deriving off it is "Order"; any set endpoint is used
                // unchanged for every controller.
                val prefix = if (endpoint == null) "${if (deriveEndpointFromControllerNamespace) (namespace + ".") else ""}$outputFileName" else endpoint
                val controller = getControllerTypescriptFileContent(controllerFunctions, requestMappingAnnotationClasses, requestParamAnnotationClass, classLoader, prefix, requestBodyAnnotationClass, pathVariableAnnotationClass, skipErrors)

                println("Write file '$outputFileName'.")

                outputFile.parentFile.mkdirs()
                outputFile.writeText(
                    formatTypescriptFileContent(
                        controller,
                        prettier = true
                    )
                )

                generated += outputFileName.lowercase()
            } else if (namespace in dataClassNamespaces) {
                // Data class

                val outputFileBaseName = relativeInputFile.nameWithoutExtension

                if (generated.any { it.lowercase() == outputFileBaseName.lowercase() })
                    return@outOfDate

                val dataClass = loadClass(relativeInputFile, classLoader, namespace)

                println("Write file '$outputFileBaseName'.")

                // Output is always formatted; this value also reaches the content builder.
                val prettier = true

                // For example OrderItem.class is written to order-item.ts.
                val outputFile = outputDir.resolve(getDataClassTypescriptFileNameWithoutExtension(outputFileBaseName) + ".ts")
                outputFile.parentFile.mkdirs()
                outputFile.writeText(
                    formatTypescriptFileContent(
                        getDataClassTypescriptFileContent(dataClass.kotlin, classLoader, emptyList(), nestingLevel, prettier, generateAsClasses, version9, skipErrors), prettier
                    )
                )

                generated += outputFileBaseName.lowercase()

                if (additionalDataClassSuffixes.isNotEmpty()) {
                    // Siblings get the configured nesting level. A sibling written on one pass is
                    // found in generated on every later pass and skipped.
                    for (i in 1..nestingLevel) {
                        // A nestingLevel of 0 makes the outer range empty, so no siblings are
                        // written at all.
                        dataClass.kotlin.memberProperties.forEach { property ->
                            val klass = property.returnType.jvmErasure.javaObjectType
                            // Loaded without initialization so that no static initializers of
                            // project classes run.
                            val loadedClass = Class.forName(klass.name, false, classLoader)

                            // Only properties whose type is a JPA entity, judged by the reflected
                            // erasure's annotations or those of the freshly loaded class, lead to
                            // siblings.
                            if ((property.returnType.jvmErasure.annotations + loadedClass.kotlin.annotations).none { classLoader.loadClass(Entity::class.qualifiedName).isInstance(it) }) {
                                return@forEach
                            }

                            additionalDataClassSuffixes
                                .filter { it !in listOf("Data", "") && it.isNotEmpty() }
                                .forEach extensions@ { suffix ->
                                    val dataClassName = klass.name + suffix

                                    // Sibling entries are stored under their qualified names, so
                                    // this matches siblings written earlier, not plain data class
                                    // entries.
                                    if (generated.any { it.lowercase() == dataClassName.lowercase() })
                                        return@extensions

                                    // A suffix with no matching class is silently skipped rather
                                    // than reported.
                                    val additionalDataClass = try {
                                        classLoader.loadClass(dataClassName)
                                    } catch (ex: ClassNotFoundException) {
                                        return@extensions
                                    }

                                    println("Write file '${dataClassName.substringAfterLast('.')}'.")

                                    // Named after the simple name only, so com.x.OrderSummary is
                                    // written to order-summary.ts beside the data class file.
                                    val additionalOutputFile =
                                        outputFile.parentFile.resolve(getDataClassTypescriptFileNameWithoutExtension(dataClassName.substringAfterLast('.')) + ".ts")

                                    additionalOutputFile.parentFile.mkdirs()
                                    additionalOutputFile.writeText(
                                        formatTypescriptFileContent(
                                            getDataClassTypescriptFileContent(
                                                additionalDataClass.kotlin,
                                                classLoader,
                                                emptyList(),
                                                nestingLevel,
                                                prettier,
                                                generateAsClasses,
                                                version9,
                                                skipErrors
                                            ), prettier
                                        )
                                    )

                                    generated += dataClassName.lowercase()
                                }
                        }
                    }
                }
            }
        }

        // An incremental run deletes the file written for each removed class, as a full run would.
        inputs.removed { change ->
            val relativeInputFile = getRelativeInputFile(change)
            val namespace = getNamespace(relativeInputFile)
            // Class files outside both namespace lists, or in an ignored package, never produced
            // output and have nothing to delete.
            if (change.file.extension != "class" || namespace in ignore || namespace !in controllerClassNamespaces + dataClassNamespaces)
                return@removed
            // Mirrors the naming of the generation step, so a removed OrderController deletes
            // order.ts.
            val outputFileName = relativeInputFile.nameWithoutExtension.let { if (namespace in controllerClassNamespaces) it.removeSuffix("Controller") else it }
            // A name written earlier in this run, for example by another class with the same base
            // name, keeps its file.
            if (outputFileName.lowercase() !in generated)
                outputDir.resolve(getDataClassTypescriptFileNameWithoutExtension(outputFileName) + ".ts").delete()
        }

        // Closed only after both passes, because the reflection in each still needs classes from
        // this loader.
        classLoader.close()
    }

    /**
     * Trailing spaces are trimmed per line first, so space-only lines count as empty; then runs of
     * three or more newlines become one blank line and the text is trimmed and ends with one
     * newline: "a  \n\n\n\nb" gives "a\n\nb\n".
     */
    private fun formatTypescriptFileContent(
        content: String,
        prettier: Boolean,
    ): String {
        // Unformatted content is returned exactly as built, with no trailing newline added.
        if (!prettier) return content
        return content.lines()
            .joinToString("\n") { it.trimEnd() }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim() + "\n"
    }

    /**
     * Builds a single TypeScript file for one class: enums become a string union, and all other
     * classes become an export with one line per member property.
     */
    private fun getDataClassTypescriptFileContent(
        dataClass: KClass<*>,
        classLoader: URLClassLoader,
        // Both calls pass an empty list; nothing here reads it.
        list: List<Any?>,
        nestingLevel: Int,
        prettier: Boolean,
        generateAsClasses: Boolean,
        version9: Boolean,
        skipErrors: Boolean,
    ): String {
        // Enums become a union of their constants' string forms, as in getTypescriptTypeName.
        if (dataClass.isSubclassOf(Enum::class)) {
            // enum Status { A, B } gives export type Status = "A" | "B", with no imports since no
            // other types are referenced.
            return "export type ${dataClass.simpleName} = ${dataClass.java.enumConstants.joinToString(" | ") { "\"$it\"" }}\n"
        }

        // Filled by getTypescriptTypeName with every data or entity name the properties refer to.
        val imports = mutableSetOf<String>()
        val properties = dataClass.memberProperties.mapNotNull { property ->
            try {
                // A nullable property appends " | null", so a String? named name gives "    name:
                // string | null;".
                val type = getTypescriptTypeName(property.returnType, classLoader, imports)
                "    ${property.name}: $type${if (property.returnType.isMarkedNullable) " | null" else ""};"
            } catch (ex: NotImplementedError) {
                // Only NotImplementedError from the type mapping is caught; any other exception
                // ends the task.
                val message = "Cannot generate property '${property.name}' of ${dataClass.qualifiedName}: ${ex.message}"
                if (!skipErrors) throw IllegalStateException(message, ex)
                logger.warn(message)
                null
            }
        }
        // Only the parameter names are kept, so Page<T : Any> is declared as Page<T> and its
        // bounds are dropped.
        val typeParameters = if (dataClass.typeParameters.isEmpty()) "" else "<${dataClass.typeParameters.joinToString { it.name }}>"

        // The class's own name is removed so a self-referencing type, such as a tree node, does
        // not import itself.
        return getImportLines(imports - dataClass.simpleName!!) +
            "\nexport ${if (generateAsClasses) "class" else "interface"} ${dataClass.simpleName}$typeParameters {\n" +
            properties.joinToString("") { "$it\n" } +
            "}\n"
    }

    private fun getControllerTypescriptFileContent(
        controllerFunctions: Collection<KFunction<*>>,
        requestMappingAnnotationClasses: List<Class<out Annotation>>,
        requestParamAnnotationClass: Class<out Annotation>,
        classLoader: URLClassLoader,
        prefix: String?,
        requestBodyAnnotationClass: Class<out Annotation>,
        pathVariableAnnotationClass: Class<out Annotation>,
        skipErrors: Boolean,
    ): String {
        // The controller is the class of the functions' instance parameter.
        val controllerClass = controllerFunctions.firstNotNullOf { it.instanceParameter }.type.jvmErasure.java
        // Filled by getResourceClassText with the data types its methods use.
        val imports = hashSetOf<String>()
        // Produces the body of the generated resource; this method adds only the fixed header, the
        // imports and a final closing brace.
        val resourceText = getResourceClassText(
            this,
            controllerClass,
            controllerFunctions,
            requestMappingAnnotationClasses,
            requestParamAnnotationClass,
            requestBodyAnnotationClass,
            pathVariableAnnotationClass,
            classLoader,
            prefix,
            imports,
            skipErrors
        )

        // Data types are written beside the controller, so each is imported from its own file.
        return """
import {Injectable} from "@angular/core";
import {${if (version9) "IResourceMethodObservableStrict" else "IResourceMethodStrict"}, ResourceAction, ResourceParams, ResourceRequestBodyType, ResourceRequestMethod} from "@ngx-resource/core";
import {ApiResource} from "${"../".repeat(nestingLevel)}api-resource";
""" + getImportLines(imports) + resourceText + "\n}"
    }

    private fun getImportLines(
        imports: Set<String>,
    ): String {
        // OrderItem gives import {OrderItem} from "./order-item"; an empty set gives an empty
        // string and lines follow the set's iteration order.
        return imports.joinToString("") { "import {$it} from \"./${getDataClassTypescriptFileNameWithoutExtension(it)}\"\n" }
    }

    /**
     * True for a definition of the ts-generator that is an interface with no class file of that
     * simple name in or below a data class namespace. Enums come as `type` definitions.
     */
    internal fun illegalReferenceFilter(
        definition: String,
    ): Boolean {
        // Only interface definitions can be rejected; type aliases and other forms always pass.
        if (!definition.startsWith("interface ")) return false
        // Splitting on space and "<" takes the second token, so "interface Page<T> {" gives Page.
        val name = definition.split(" ", "<")[1]
        // The whole input directory is walked on every call, with no caching of the result.
        return inputDir.walk().none { file ->
            val namespace = getNamespace(file.relativeTo(inputDir))
            // Unlike generate, this accepts classes in subpackages of a data namespace as well as
            // the namespace itself.
            file.extension == "class" && file.nameWithoutExtension == name && namespace != null &&
                dataClassNamespaces.any { namespace == it || namespace.startsWith("$it.") }
        }
    }

    internal fun getRequestParamsFromControllerFunction(
        controllerFunction: KFunction<Any?>,
        requestParamAnnotationClass: Class<out Annotation>?,
        classLoader: URLClassLoader,
        imports: HashSet<String>,
    ): List<String> {
        return controllerFunction.parameters
            .asSequence()
            .mapNotNull { parameter ->
                val requestParam = parameter.annotations
                    .firstOrNull { it.annotationClass.java.name == requestParamAnnotationClass?.name } ?: return@mapNotNull null
                requestParam to parameter
            }
            .map { (annotation, parameter) ->
                val required =
                    annotation.annotationClass.java.methods.find { it.name == "required" }?.invoke(annotation) as Boolean?

                val optionalMarker = if (required == false) "?" else ""
                // For example @RequestParam(required = false) page: Int gives "page?: number".
                val typescriptParameterType = getTypescriptTypeName(parameter.type, classLoader, imports)

                "${parameter.name}$optionalMarker: $typescriptParameterType"
            }
            .toList()
    }

    internal fun getDataClassTypescriptFileNameWithoutExtension(
        definitionName: String,
    ): String {
        // "Page<T>" becomes "page" and "OrderItem" becomes "order-item"; only a single word in
        // angle brackets is removed, so "<K, V>" stays.
        return definitionName.replace(Regex("<\\w+>"), "").toKebabCase()
    }

    internal fun loadClass(
        relativeInputFile: File,
        classLoader: URLClassLoader,
        namespace: String?,
    ): Class<*> {
        val className = relativeInputFile.nameWithoutExtension
        // com/x/Order.class gives com.x.Order, and a nested Order$Item.class gives the binary name
        // com.x.Order$Item that loadClass expects.
        return classLoader.loadClass("$namespace.$className")
    }

    internal fun getNamespace(
        relativeInputFile: File,
    ): String? {
        // Both separator styles are replaced so Windows and Unix paths give the same package, such
        // as "com.x" for com/x/Order.class.
        return relativeInputFile.parent
            ?.replace('\\', '.')
            ?.replace('/', '.')
    }

    internal fun getRelativeInputFile(
        change: InputFileDetails,
    ): File {
        return change
            .file
            .relativeTo(inputDir)
    }

    /**
     * Maps one Kotlin type to TypeScript text, recursing into type arguments and adding each data
     * or entity name it uses to imports; the first matching branch wins.
     */
    internal fun getTypescriptTypeName(
        kotlinType: KType,
        classLoader: ClassLoader,
        imports: MutableSet<String>
    ): String {
        return when (val classifier = kotlinType.classifier) {
            Any::class -> "any"
            // Unit comes from a library jar, so it is compared as loaded by the project loader;
            // JDK and mapped types such as String or List are shared and compare directly.
            loadKotlinClass(
                classLoader,
                Unit::class,
            ) -> "null"

            Boolean::class -> "boolean"
            // Only these three numeric types are handled here; others such as Float or Short reach
            // the KClass branch and fail there unless they belong to a data namespace.
            Long::class,
            Int::class,
            Double::class,
                -> "number"

            String::class,
            UUID::class,
                -> "string"

            Date::class,
            LocalDate::class,
            LocalDateTime::class,
                -> "Date"

            // Element nullability is dropped, so List<String?> gives "string[]"; a star projection
            // has no type and the !! throws.
            List::class,
            Set::class,
                -> "${getTypescriptTypeName(kotlinType.arguments.single().type!!, classLoader, imports)}[]"

            Map::class -> {
                // Map<String, Int> gives "Map<string, number>", using the first argument as key
                // and the last as value.
                val keyType = kotlinType.arguments.first().type!!
                val keyTypeScriptName = getTypescriptTypeName(keyType, classLoader, imports)
                val valueType = kotlinType.arguments.last().type!!
                "Map<$keyTypeScriptName, ${getTypescriptTypeName(valueType, classLoader, imports)}>"
            }

            ByteArray::class -> "ArrayBuffer"
            // Equality is exact, so subclasses such as ResponseEntity do not match here and fall
            // through to the KClass branch.
            loadKotlinClass(
                classLoader,
                HttpEntity::class,
            ) -> "Blob"

            loadKotlinClass(
                classLoader,
                MultipartFile::class,
            ) -> "File"

            is KClass<*> -> {
                // Matching on the package prefix also accepts classes in subpackages of a data
                // namespace.
                val isDataClass = dataClassNamespaces.any { classifier.qualifiedName!!.startsWith("$it.") }

                if (isDataClass) {
                    // Page<Order> gives "Page<Order>", importing Page and also Order when Order
                    // maps to a data or entity name.
                    classifier.simpleName!!.also { imports += it } + (if (kotlinType.arguments.none()) "" else "<${kotlinType.arguments.joinToString { getTypescriptTypeName(it.type!!, classLoader, imports) }}>")
                } else {
                    // Checked only after the namespace test, so an entity inside a data namespace
                    // keeps its plain name.
                    val isEntity = classifier.annotations.any { classLoader.loadClass(Entity::class.qualifiedName).isInstance(it) }

                    // An entity Order elsewhere becomes OrderData, imported from "./order-data".
                    if (isEntity) {
                        "${classifier.simpleName}Data".also { imports += it }
                    } else if (classifier.isSubclassOf(Enum::class)) {
                        // Enum references are written out inline, so a Status with A and B gives
                        // ("A" | "B") rather than importing the named type.
                        val values = classifier.java.getMethod("values").invoke(null) as Array<*>

                        "(${values.joinToString(" | ") { "\"$it\"" }})"
                    } else {
                        // getDataClassTypescriptFileContent catches this error and either skips
                        // the property or rethrows it, depending on skipErrors.
                        throw NotImplementedError("Cannot represent type '$kotlinType' in TypeScript.")
                    }
                }
            }

            is KTypeParameter -> classifier.name
            else -> throw NotImplementedError(kotlinType.toString())
        }
    }

    // The class of the same name as loaded by classLoader, so that it compares equal to the
    // classifiers met in the project's classes.
    private fun loadKotlinClass(
        classLoader: ClassLoader,
        kClass: KClass<*>,
    ): KClass<*> {
        // A class that is not on the loader's path throws ClassNotFoundException here.
        return classLoader.loadClass(kClass.java.name).kotlin
    }
}

/**
 * `OrderItem` gives `order-item`; text that is already lower case, such as `order.resource`, stays.
 */
internal fun String.toKebabCase(): String {
    // A hyphen goes only between a lower-case letter or digit and a following capital, so
    // "Order2Item" gives "order2-item" and "HTTPClient" gives "httpclient".
    return replace(Regex("([a-z0-9])([A-Z])"), "$1-$2").lowercase()
}
