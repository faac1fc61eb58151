/*
 * Order line whose nullable byte array becomes ArrayBuffer | null.
 */
package example.data

data class OrderItem(
    val name: String,
    val price: Double,
    val picture: ByteArray?,
)
