/*
 * Mapped endpoints whose signatures the integration test expects as TypeScript actions: path
 * variable, request body, optional request parameter, multipart upload and a primitive result.
 */
package example.controller

import example.data.OrderData
import example.data.Page
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/**
 * The test expects this as OrderResource in order.ts, with the Controller suffix dropped.
 */
@RestController
class OrderController {
    @GetMapping("/orders/{id}")
    fun get(@PathVariable id: Long): OrderData = TODO()

    @PostMapping(path = ["/orders"])
    fun create(@RequestBody order: OrderData): OrderData = TODO()

    /**
     * page is not required, so the action takes page?: number.
     */
    @GetMapping("/orders")
    fun search(@RequestParam query: String, @RequestParam(required = false) page: Int?): Page<OrderData> = TODO()

    /**
     * The multipart file makes the action send form data.
     */
    @PostMapping("/orders/{id}/picture")
    fun upload(@PathVariable id: Long, @RequestParam file: MultipartFile): Unit = TODO()

    /**
     * A Long result is wrapped as JsonWrappedValue<number>.
     */
    @GetMapping("/orders/count")
    fun count(): Long = TODO()
}
