/*
 * Plain customer record with a UUID key and a name.
 */
package example.data

import java.util.UUID

data class CustomerData(
    val id: UUID,
    val name: String,
)
