/*
 * A comparator for sorting WifiConfiguration entries. Swapping the operands gives descending
 * status order.
 */
package com.fenrobex.pointyd.app

import android.net.wifi.WifiConfiguration

// Orders configurations by status, highest first
class WifiStatusComparator : Comparator<WifiConfiguration> {
    override fun compare(
        first: WifiConfiguration,
        second: WifiConfiguration
    ): Int = second.status.compareTo(first.status)
}
