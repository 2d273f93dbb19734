/*
 * Names a file-private callback type that receives one DisplayCurrency and returns nothing.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.DisplayCurrency

private typealias SetDisplayCurrency = (DisplayCurrency) -> Unit
