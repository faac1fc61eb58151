/*
 * JPA entity holding a customer's UUID key and name.
 */
package example.entity

import jakarta.persistence.Entity
import jakarta.persistence.Id
import java.util.UUID

@Entity
class Customer(
    @Id
    val id: UUID,
    val name: String,
)
