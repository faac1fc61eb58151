/*
 * Stand-in for the ts-generator library (me.ntrrgc.tsGenerator), which no registry reachable here
 * serves. It holds only what GenerateChangeHandler calls, and is compiled into the plugin's jar.
 */
package me.ntrrgc.tsGenerator

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.full.createType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties

/**
 * Writes one TypeScript definition per class reached from rootClasses through property types: a
 * `type` union for an enum, an `interface` for any other class. Classes in mappings are written as
 * the map says and get no definition.
 */
class TypeScriptGenerator(
    rootClasses: Iterable<KClass<*>>,
    private val mappings: Map<KClass<*>, String> = mapOf(),
) {
    private val definitions = linkedMapOf<KClass<*>, String>()

    val individualDefinitions: Set<String>

    init {
        rootClasses.forEach { define(it) }
        individualDefinitions = definitions.values.toSet()
    }

    private fun define(klass: KClass<*>) {
        if (klass in definitions) return
        if (klass.java.isEnum) {
            definitions[klass] = "type ${klass.simpleName} = ${klass.java.enumConstants.joinToString(" | ") { "\"${(it as Enum<*>).name}\"" }};"
            return
        }
        // Registered before its properties are read, so a class that refers to itself ends.
        definitions[klass] = ""
        val typeParameters = if (klass.typeParameters.isEmpty()) "" else "<${klass.typeParameters.joinToString { it.name }}>"
        val properties = klass.memberProperties.joinToString("") { "    ${it.name}: ${typeName(it.returnType)};\n" }
        definitions[klass] = "interface ${klass.simpleName}$typeParameters {\n$properties}"
    }

    private fun typeName(type: KType): String {
        val name = when (val classifier = type.classifier) {
            is KTypeParameter -> classifier.name
            is KClass<*> -> when {
                classifier in mappings -> mappings.getValue(classifier)
                classifier == String::class -> "string"
                classifier == Boolean::class -> "boolean"
                classifier.isSubclassOf(Number::class) -> "number"
                classifier.isSubclassOf(Iterable::class) || classifier.java.isArray -> "${argument(type, 0)}[]"
                classifier.isSubclassOf(Map::class) -> "{ [key: ${argument(type, 0)}]: ${argument(type, 1)} }"
                else -> {
                    define(classifier)
                    classifier.simpleName + if (type.arguments.isEmpty()) "" else "<${type.arguments.indices.joinToString { argument(type, it) }}>"
                }
            }
            else -> "any"
        }
        return if (type.isMarkedNullable) "$name | null" else name
    }

    // A primitive array has no type argument: its element is the array's component type.
    private fun argument(type: KType, index: Int): String {
        val argumentType = type.arguments.getOrNull(index)?.type
            ?: (type.classifier as KClass<*>).java.componentType?.kotlin?.createType()
            ?: return "any"
        return typeName(argumentType)
    }
}
