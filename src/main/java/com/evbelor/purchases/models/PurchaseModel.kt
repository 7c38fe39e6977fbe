/*
 * Data holder pairing a string-keyed map with an optional SKU string that defaults to null.
 */
package com.evbelor.purchases.models

import com.android.billingclient.api.j
import java.util.HashMap

data class PurchaseModel(var purchasesData : HashMap<String,j>, var newPurchaseSKu : String?=null)
