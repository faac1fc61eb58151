/*
 * Order record that covers nullable, list, map, set, date, enum, entity and boolean property
 * types.
 */
package example.data

import example.entity.Customer
import java.time.LocalDate

data class OrderData(
    val id: Long,
    val note: String?,
    val items: List<OrderItem>,
    val quantities: Map<String, Int>,
    val tags: Set<String>,
    val created: LocalDate,
    val status: OrderStatus,
    val customer: Customer,
    val paid: Boolean,
)
