package example.unrepresentable

import java.math.BigDecimal

// Test fixture: BigDecimal has no TypeScript form, so amount cannot be written.
data class Invoice(
    val number: String,
    val amount: BigDecimal,
)
