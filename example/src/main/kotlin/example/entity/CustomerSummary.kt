package example.entity

// Written beside the data classes that refer to Customer, by additionalDataClassSuffixes.
data class CustomerSummary(
    val name: String,
    val orderCount: Int,
)
