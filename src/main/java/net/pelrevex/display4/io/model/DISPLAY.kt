/*
 * Describes one display parsed by Gson, with each upper-case JSON key mapped to a nullable
 * property.
 */
package net.pelrevex.display4.io.model

import com.google.gson.annotations.SerializedName

/**
 * Code, id, modelName, name and sku are read-only, while mac, manufacturer, model, tag, type and
 * policyId can be reassigned after parsing.
 */
data class DISPLAY(
    @SerializedName("CODE") val code: String?,
    @SerializedName("ID") val id: String?,
    @SerializedName("MAC") var mac: String?,
    @SerializedName("MANUFACTURER") var manufacturer: String?,
    @SerializedName("MODEL") var model: String?,
    @SerializedName("MODELNAME") val modelName: String?,
    @SerializedName("NAME") val name: String?,
    @SerializedName("SKU") val sku: String?,
    @SerializedName("TAG") var tag: String?,
    @SerializedName("TYPE") var type: String?,
    @SerializedName("POLICY_ID") var policyId: String?
)
