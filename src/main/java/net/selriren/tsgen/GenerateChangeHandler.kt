/*
 * Turns each changed compiled class into TypeScript source files in the task's output directory.
 * GenerateChangeHandler runs once per changed input file and keeps only top-level class files
 * whose namespace the task can resolve. It then either treats the class as a data class and writes
 * one .ts file per definition under data/, or treats it as a REST controller and writes an Angular
 * resource class under resources/ through getResourceClassText. Each written file's export line is
 * added to its folder's index.ts if missing, and the shared generated set keeps a data definition
 * from being written again. Failures become warnings when task.skipErrors is set.
 */
package net.selriren.tsgen

import java.io.File
import java.net.URLClassLoader
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Date
import java.util.UUID

import kotlin.reflect.KFunction
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError

import me.ntrrgc.tsGenerator.TypeScriptGenerator

import org.gradle.api.tasks.incremental.InputFileDetails
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

/**
 * The generated set is shared with the caller and grows in place, so it outlives a single
 * invocation and carries already written definition names from one changed file to the next.
 */
class GenerateChangeHandler(
    private val task: GenerateTypescriptTask,
    private val classLoader: URLClassLoader,
    private val restControllerAnnotationClass: Class<out Annotation>,
    private val requestMappingAnnotationClasses: List<Class<out Annotation>>,
    private val requestParamAnnotationClass: Class<out Annotation>,
    private val generated: LinkedHashSet<String>,
    private val requestBodyAnnotationClass: Class<out Annotation>,
    private val pathVariableAnnotationClass: Class<out Annotation>
) : (InputFileDetails) -> Unit {

    override fun invoke(change: InputFileDetails) {
        // this is invoked for every changed input file

        // we are only interested in top-level class files, not file facades (...Kt) or nested classes
        if (change.file.extension != "class") return
        // This test is on the name only, so a top-level class whose own name ends in Kt is skipped
        // the same way as a file facade.
        if (change.file.nameWithoutExtension.endsWith("Kt")) return
        if (change.file.nameWithoutExtension.contains("$")) return

        val relativeInputFile = task.getRelativeInputFile(change)
        val namespace = task.getNamespace(relativeInputFile)
        // A null namespace means the task could not place the file, and nothing is generated for
        // it.
        if (namespace == null) return

        try {
            // The data-class test runs first, so a namespace that matches both the data and the
            // controller prefixes is handled only as a data class.
            if (task.dataClassNamespaces.any { namespace.startsWith(it) } &&
                task.ignore.none { namespace.startsWith(it) }
            ) {
                // it's a DTO class

                println("out of date: ${relativeInputFile.name}")

                val dataClass = task.loadClass(relativeInputFile, classLoader, namespace)
                // The ignore prefixes are checked again on the loaded class's canonical name,
                // which can exclude a single class inside a namespace that is not ignored.
                if (task.ignore.any { dataClass.canonicalName.startsWith(it) }) return

                // Only this class is passed in, but every entry of individualDefinitions is
                // treated below as a separate declaration whose name is its second word, so one
                // DTO can yield several files.
                val individualDefinitions = try {
                    TypeScriptGenerator(
                        setOf(dataClass.kotlin),
                        mapOf(
                            LocalDateTime::class to "(Date | null)",
                            LocalDate::class to "(Date | null)",
                            Instant::class to "(Date | null)",
                            Date::class to "(Date | null)",
                            UUID::class to "string"
                        )
                    ).individualDefinitions
                } catch (ex: KotlinReflectionInternalError) {
                    // Wrapping keeps the cause, and the outer catch then rethrows it or logs it as
                    // a warning depending on skipErrors.
                    throw IllegalStateException(
                        "Kotlin reflection error during typescript generation. Are you using Date instead of LocalDate?",
                        ex
                    )
                }

                // The name is the second token after splitting on spaces and '<', so "interface
                // Page<T> {" yields "Page".
                val illegalReferences = individualDefinitions.asSequence()
                    .filter { task.illegalReferenceFilter(it) }
                    .map { it.split(" ", "<")[1] }
                    .toList()
                if (illegalReferences.any()) throw IllegalStateException("${illegalReferences.joinToString()} referenced by ${dataClass.simpleName} must be enum or data class.")


                // Collects the names of type aliases; for example "type Color = ..." yields
                // "Color", which is used when rewriting index signatures below.
                val unionType = individualDefinitions.asSequence()
                    .filter { it.startsWith("type ") }
                    .map { it.split(" ")[1] }
                    .toList()

                individualDefinitions
                    .forEach { definition ->
                        val definitionName = definition.split(" ", "<")[1]
                        // Because generated outlives this call, a definition that several DTOs
                        // share is written only by the first one that reaches it.
                        if (generated.contains(definitionName)) {
                            return@forEach
                        }

                        val targetFile = File(
                            task.outputDir,
                            "data/${task.getDataClassTypescriptFileNameWithoutExtension(definitionName)}.ts"
                        )
                        println("generated: ${targetFile.name}")


                        targetFile.parentFile.mkdirs()



                        // A sibling definition is imported when its name occurs anywhere in this
                        // definition's text, by a plain substring test, and the definition's own
                        // name is removed from the candidates first.
                        val importNames = individualDefinitions.asSequence()
                            .map { it.split(" ", "<")[1] }
                            .minus(definitionName)
                            .filter { definition.contains(it) }
                            .distinct()
                        val imports = importNames
                            .joinToString(separator = "\n", transform = {
                                "import {$it} from \"./${task.getDataClassTypescriptFileNameWithoutExtension(it)}\""
                            })

                        // An index signature such as "[key: Color]:" becomes the mapped form "[key
                        // in Color]:", because TypeScript does not allow a type alias such as a
                        // union as an index signature key type.
                        val updatedDefinition = unionType.fold(definition, { def, type ->
                            def.replace("[key: $type]:", "[key in $type]:")
                        })

                        // With generateAsClasses, only the first "interface" keyword becomes
                        // "class". Both branches strip trailing whitespace from every line.
                        val fixedDefinition = if (task.generateAsClasses &&
                            updatedDefinition.startsWith("interface")
                        )
                            updatedDefinition
                                .replaceFirst("interface", "class")
                                .lines().joinToString("\n", transform = { it.trimEnd() })
                        else
                            updatedDefinition
                                .lines().joinToString("\n", transform = { it.trimEnd() })

                        // trim drops the two leading newlines when there are no imports, so the
                        // file then starts directly with "export".
                        targetFile.writeText(
                            "$imports\n\nexport $fixedDefinition".trim()
                        )


                        // export everything from the data folder

                        val indexFile = File(task.outputDir, "data/index.ts")
                        // The entry is added only when its exact text is absent. createNewFile
                        // returns true only when the file did not exist yet, so the first entry is
                        // written without a leading newline and later entries are appended on new
                        // lines.
                        val indexContent = if (indexFile.exists()) indexFile.readText() else ""
                        val indexEntry = "export * from \"./${task.getDataClassTypescriptFileNameWithoutExtension(definitionName)}\""
                        if (!indexContent.contains(indexEntry)) {
                            if (indexFile.createNewFile()) {
                                indexFile.writeText(indexEntry)
                            } else {
                                indexFile.appendText("\n$indexEntry")
                            }
                        }

                        // The name is recorded only after both files are written, so a definition
                        // whose writing threw is attempted again on a later change.
                        generated.add(definitionName)
                    }
            }
            else if (task.controllerClassNamespaces.any { namespace.startsWith(it) } &&
                task.ignore.none { namespace.startsWith(it) }
            ) {
                // it's an API controller

                val controllerClass = task.loadClass(relativeInputFile, classLoader, namespace)
                // A class in a controller namespace without the rest-controller annotation is
                // skipped silently, before anything is logged.
                if (controllerClass.getAnnotation(restControllerAnnotationClass) == null) return
                if (task.ignore.any { controllerClass.canonicalName.startsWith(it) }) return

                println("out of date: ${relativeInputFile.name}")

                // Every occurrence of "Controller" is replaced, so "UserController" becomes
                // "UserResource".
                val resourceName = controllerClass.simpleName.replace("Controller", "Resource")

                // The text before the first ".controller" is used, and the whole namespace is used
                // when that marker is absent.
                val endpoint = if (task.deriveEndpointFromControllerNamespace) {
                    namespace.split(".controller").first()
                }
                else task.endpoint

                // getResourceClassText fills this set as it resolves types. If it stays empty, the
                // header still gets an empty import from "../data".
                val imports = hashSetOf<String>()
                var resourceText = getResourceClassText(
                    task,
                    controllerClass,
                    controllerClass.kotlin.memberFunctions,
                    requestMappingAnnotationClasses,
                    requestParamAnnotationClass,
                    requestBodyAnnotationClass,
                    pathVariableAnnotationClass,
                    classLoader,
                    endpoint,
                    imports,
                    skipErrors = false
                )

                // The header is prepended only after the class is built, because `imports` is
                // filled while the actions are generated.
                resourceText = """
import {Injectable} from "@angular/core";
import {${if (task.version9) "IResourceMethodObservableStrict" else "IResourceMethodStrict"}, ResourceAction, ResourceParams, ResourceRequestBodyType, ResourceRequestMethod} from "@ngx-resource/core";
import {ApiResource} from "${"../".repeat(task.nestingLevel)}api-resource";
import {${imports.joinToString()}} from "../data"
""" + resourceText + "\n}"

                // "UserResource" drops "Resource" to give "User", which goes through toKebabCase
                // and then gets ".resource" appended.
                val fileName = resourceName.replace("Resource", "").toKebabCase() + ".resource"

                val targetFile = File(task.outputDir, "resources/${fileName}.ts")
                println("generated: ${targetFile.name}")

                targetFile.parentFile.mkdirs()
                targetFile.writeText(resourceText.trim())

                // export everything from the resources folder

                val indexFile = File(task.outputDir, "resources/index.ts")
                val indexContent = if (indexFile.exists()) indexFile.readText() else ""
                // Same add-once scheme as the data index: the first entry is written as is, and
                // each later one is appended on a new line.
                val indexEntry = "export * from \"./${task.getDataClassTypescriptFileNameWithoutExtension(fileName)}\""
                if (!indexContent.contains(indexEntry)) {
                    if (indexFile.createNewFile()) {
                        indexFile.writeText(indexEntry)
                    } else {
                        indexFile.appendText("\n$indexEntry")
                    }
                }
            }
        } catch (t: Throwable) {
            // Because the catch is on Throwable, it also receives the IllegalStateExceptions
            // thrown above. Missing-class errors have slashes turned into dots, so "a/b/Foo" is
            // reported as "a.b.Foo".
            val e = when (t) {
                is NoClassDefFoundError, is ClassNotFoundException -> IllegalStateException("Usage of class ${t.message?.replace('/', '.')} in ${relativeInputFile.nameWithoutExtension} is not allowed.")
                else -> t
            }
            // When skipping, any files already written for this input stay on disk, and only the
            // rest of this file's work is dropped.
            if (!task.skipErrors) {
                throw e
            }
            task.logger.warn("Skipping error in ${relativeInputFile.nameWithoutExtension}.", e)
        }
    }
}

/**
 * Builds the resource class of a controller, from its doc comment through one action per mapped
 * function of controllerFunctions, without the closing brace. The names of the types that the
 * actions use are added to imports. A function whose types have no TypeScript form fails the build,
 * or with skipErrors is left out with a warning.
 */
internal fun getResourceClassText(
    task: GenerateTypescriptTask,
    controllerClass: Class<*>,
    controllerFunctions: Collection<KFunction<*>>,
    requestMappingAnnotationClasses: List<Class<out Annotation>>,
    requestParamAnnotationClass: Class<out Annotation>,
    requestBodyAnnotationClass: Class<out Annotation>,
    pathVariableAnnotationClass: Class<out Annotation>,
    classLoader: URLClassLoader,
    endpoint: String?,
    imports: HashSet<String>,
    skipErrors: Boolean,
): String {
    // Uses the same renaming as the handler, which relies on this class name matching the file it
    // writes.
    val resourceName = controllerClass.simpleName.replace("Controller", "Resource")
    // The class body is left open, and the caller appends the closing brace after adding the
    // import header.
    var resourceText = """
/**
 * This resource class was generated from Controller ${controllerClass.name}
 */

@Injectable()
@ResourceParams({})
export class $resourceName extends ApiResource {
"""

    for (controllerFunction in controllerFunctions) {
        // Ignore prefixes also match "Class.function", which allows single endpoints to be
        // excluded.
        if (task.ignore.any { "${controllerClass.canonicalName}.${controllerFunction.name}".startsWith(it) }) continue

        // This snapshot lets the catch below remove the types that a failed function added to
        // imports, so the header never imports them.
        val importsBefore = HashSet(imports)
        try {
            // Exactly one of the mapping annotation classes must be present. A function with none,
            // or with several different ones, is skipped without a message.
            val requestMappingAnnotation = requestMappingAnnotationClasses.asSequence()
                .mapNotNull { mappingAnnotationClass ->
                    controllerFunction.annotations.firstOrNull { mappingAnnotationClass.isInstance(it) }
                }
                .singleOrNull() ?: continue

            // Attributes are read reflectively by name, so the annotation instance need
            // not be the plugin's own `RequestMapping` class. `value` stands in for an empty
            // `path`, as in `@GetMapping("/x")`. Exactly one path is required.
            val path = (requestMappingAnnotation.javaClass
                .getMethod(RequestMapping::path.name)
                .invoke(requestMappingAnnotation) as Array<*>)
                .ifEmpty { requestMappingAnnotation.javaClass.getMethod(RequestMapping::value.name).invoke(requestMappingAnnotation) as Array<*> }
                .singleOrNull() as String?
                ?: throw NoSuchElementException("No path specified for @RequestMapping of ${controllerClass.simpleName}.${controllerFunction.name}")

            // Reads the annotation's method attribute and keeps it only when it holds exactly one
            // entry, matched to RequestMethod by name. An empty or multi-entry attribute gives
            // null and falls back to GET.
            val method = try {
                (requestMappingAnnotation.javaClass
                    .getMethod(RequestMapping::method.name)
                    .invoke(requestMappingAnnotation) as Array<*>)
                    .map { it as Enum<*> }
                    .singleOrNull()
                    ?.let { RequestMethod.valueOf(it.name) }
            } catch (ex: NoSuchMethodException) {
                // Annotations without a method attribute derive the method from their class name;
                // for example "PostMapping" becomes "Post" and then "POST".
                RequestMethod.valueOf(requestMappingAnnotation.annotationClass.simpleName!!.replace("Mapping", "").uppercase())
            } ?: RequestMethod.GET

            println("-> $method $path (${controllerFunction.name})")
            // A form upload is detected when a request-param-annotated parameter maps to "File" or
            // "File[]". This lookup may already add names to imports.
            val hasFileParameter = controllerFunction.parameters
                .any {
                    it.annotations.any { annotation -> requestParamAnnotationClass.isInstance(annotation) } &&
                            listOf("File", "File[]").contains(task.getTypescriptTypeName(it.type, classLoader, imports))
                }

            val requestBodyType: String
            val requestParams: List<String>
            // Without a file, the body type comes from the only request-body parameter. It is the
            // string "null" when there is none or there are several.
            if (!hasFileParameter) {
                requestBodyType = controllerFunction.parameters
                    .singleOrNull {
                        it.annotations.any { annotation -> requestBodyAnnotationClass.isInstance(annotation) }
                    }
                    ?.let { task.getTypescriptTypeName(it.type, classLoader, imports) }
                    ?: "null"

                requestParams = task.getRequestParamsFromControllerFunction(
                    controllerFunction,
                    requestParamAnnotationClass,
                    classLoader,
                    imports
                )
            } else {
                requestParams = listOf()
                // With a file, all request params move into the body as one object type, and the
                // query parameters become empty.
                requestBodyType = "{${task.getRequestParamsFromControllerFunction(
                    controllerFunction,
                    requestParamAnnotationClass,
                    classLoader,
                    imports
                ).joinToString()}}"
            }

            // A parameter carrying more than one matching annotation is dropped. A blank
            // annotation value falls back to the parameter's own name, giving entries such as "id:
            // number".
            val pathVariables = controllerFunction.parameters.asSequence()
                .mapNotNull { parameter ->
                    parameter.annotations.singleOrNull { pathVariableAnnotationClass.isInstance(it) }
                        ?.let { annotation ->
                            parameter to annotation
                        }
                }
                .map { (parameter, parameterAnnotation) ->
                    val value = (parameterAnnotation.javaClass
                        .getMethod(PathVariable::value.name)
                        .invoke(parameterAnnotation) as String).takeIf {
                        it.isNotBlank()
                    }
                        ?: parameter.name!!

                    val parameterTypescriptName =
                        task.getTypescriptTypeName(parameter.type, classLoader, imports)

                    "$value: $parameterTypescriptName"
                }.toList()

            // The Kotlin return type is mapped with the same lookup, which also adds its name to
            // imports when needed.
            val responseBodyType = task.getTypescriptTypeName(controllerFunction.returnType, classLoader, imports)

            // Plain values, Date, and types beginning with "('" are sent wrapped, so the action is
            // typed as JsonWrappedValue<T>. The public method unwraps result.value, so callers
            // still see a Promise of T.
            val isJsonWrapped = listOf("boolean", "number", "string", "Date").contains(responseBodyType) ||
                    responseBodyType.startsWith("('")
            val actualResponseBodyType = if (isJsonWrapped) {
                "JsonWrappedValue<${responseBodyType}>"
            } else responseBodyType

            if (isJsonWrapped) imports += "JsonWrappedValue"

            // keepEmptyBody is set for array bodies, and FORM_DATA for file uploads. A single path
            // variable becomes a flat argument rebuilt as "{id: id}", while several are passed as
            // one pathVariables object. requestParams is optional and defaults to {} only when
            // every entry contains '?'. In version9 mode, .toPromise() turns the observable into a
            // promise.
            resourceText += """
    @ResourceAction({
        method: ResourceRequestMethod.${method.name.lowercase().capitalize()},
        path: '/${path.trimStart('/')}'${if (endpoint.isNullOrBlank()) "" else ",\n        endpoint: '${endpoint}'"}${if (requestBodyType.endsWith("[]")) ",\n        keepEmptyBody: true" else ""}${if (hasFileParameter) ",\n        requestBodyType: ResourceRequestBodyType.FORM_DATA" else ""}
    })
    private _${controllerFunction.name}: ${if (task.version9) "IResourceMethodObservableStrict" else "IResourceMethodStrict"}<${requestBodyType}, ${if (requestParams.isEmpty()) "null" else "{${requestParams.joinToString()}}"}, ${if (pathVariables.isEmpty()) "null" else "{${pathVariables.joinToString()}}"}, $actualResponseBodyType> | undefined
    ${controllerFunction.name}(${listOfNotNull(
        requestBodyType.takeIf { it != "null" }?.let { "requestBody: $requestBodyType"},
        if (pathVariables.isEmpty()) null
        else pathVariables.singleOrNull()?.takeIf { pathVariables.size == 1 } ?: "pathVariables: {${pathVariables.joinToString()}}",
        if (requestParams.isEmpty()) null
        else "requestParams${if (requestParams.all { it.contains('?') }) "?" else ""}: {${requestParams.joinToString()}}"
    ).joinToString()}): Promise<$responseBodyType> {
        if (!this._${controllerFunction.name}) throw new Error("resource has not been properly initialized")
        return this._${controllerFunction.name}(${listOf(
        requestBodyType.let { if (it == "null") "null" else "requestBody" },
        if (requestParams.isEmpty())
            "null"
        else
            if (requestParams.all { it.contains('?') }) "requestParams || {}" else "requestParams",
        if (pathVariables.isEmpty())
            "null"
        else {
            pathVariables.singleOrNull()?.takeIf { pathVariables.size == 1 }?.split(':')?.first()?.let {"{$it: $it}" }
                ?: "pathVariables"
        }
    ).joinToString()})${if (task.version9) ".toPromise()" else ""}${if (isJsonWrapped) ".then((result) => result.value)" else ""}
    }
"""
        } catch (ex: NotImplementedError) {
            // A NotImplementedError from any step of this function aborts the build unless
            // skipErrors is set. With skipErrors, only this action is left out and the rest of the
            // class is still generated.
            val message = "Cannot generate ${controllerClass.simpleName}.${controllerFunction.name}: ${ex.message}"
            if (!skipErrors) throw IllegalStateException(message, ex)
            task.logger.warn(message)
            imports.retainAll(importsBefore)
        }
    }

    // The text returned here has no closing brace and no import header, and both are added by the
    // caller.
    return resourceText
}
