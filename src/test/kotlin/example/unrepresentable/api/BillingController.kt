/*
 * Controller for the skipErrors run, which must keep invoice as an action while total is dropped.
 */
package example.unrepresentable.api

import example.unrepresentable.Invoice
import java.math.BigDecimal
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RestController

// Test fixture: total returns a type with no TypeScript form.
@RestController
class BillingController {
    /**
     * Kept as invoice(number: string): Promise<Invoice>, with amount left out of Invoice.
     */
    @GetMapping("/invoices/{number}")
    fun invoice(@PathVariable number: String): Invoice = TODO()

    @GetMapping("/invoices/total")
    fun total(): BigDecimal = TODO()
}
