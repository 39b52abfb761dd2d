/*
 * Renders the body of a rider's store-wallet card. A header row pairs the store name and its
 * uppercased org code with the available balance. A muted line below shows per-delivery earnings
 * and cash-on-delivery still pending. All amounts are minor units formatted in the wallet's own
 * currency.
 */
package com.obtazo.rider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WalletBankUpiCardContent(wallet: RiderStoreWallet) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the row's leftover width, which keeps the balance pinned to the
            // right. An orgCode of "blr" shows as "(BLR)".
            Text(
                "${wallet.storeName} (${wallet.orgCode.uppercase()})",
                color = RiderInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Unweighted, so it keeps its natural width.
            Text(formatMoney(wallet.currency, wallet.availableMinor), color = RiderLeaf, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
        // Both amounts use the same currency as the balance.
        Text(
            "Per delivery ${formatMoney(wallet.currency, wallet.earningPerDeliveryMinor)} · COD due ${formatMoney(wallet.currency, wallet.collectedCodPendingMinor)}",
            color = RiderMuted,
            fontSize = 12.sp,
        )
    }
}
