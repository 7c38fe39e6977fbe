/*
 * Data holder for a SKU name and a nullable consumable flag that defaults to false.
 */
package com.evbelor.purchases.models

data class RequestSKUModel(var skuUnitName : String,var isConsumable: Boolean? = false)
