/*
 * Order state, written as a union of its constant names.
 */
package example.data

enum class OrderStatus {
    OPEN,
    SHIPPED,
}
