package core2.maz.com.core2.constants

import core2.maz.com.core2.data.model.PurchaseBean
import core2.maz.com.core2.features.usersync.PurchaseSynUtils

// Returns the stored purchases without the ones for the given SKU.
fun removeSubscriptionData(skuCode: String): ArrayList<PurchaseBean> {
    // A null store yields an empty list; a matching SKU removes every record with that code.
    return PurchaseSynUtils.getPurchasedStoredRecords()?.filter { it.skuCode != skuCode } as ArrayList<PurchaseBean>? ?: ArrayList()
}
