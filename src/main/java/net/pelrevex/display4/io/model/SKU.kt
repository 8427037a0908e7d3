/*
 * Groups four non-null product strings, with FieldAnnotation placed on each backing field rather
 * than on the constructor parameter.
 */
package net.pelrevex.display4.io.model

import annotations.FieldAnnotation

data class SKU(
    @field:FieldAnnotation
    val BRAND: String,
    @field:FieldAnnotation
    val MODEL: String,
    @field:FieldAnnotation
    val NAME: String,
    @field:FieldAnnotation
    val SKU: String
)
