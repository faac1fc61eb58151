/*
 * Generic result page; T stays a type parameter in TypeScript.
 */
package example.data

data class Page<T>(
    val items: List<T>,
    val total: Long,
)
