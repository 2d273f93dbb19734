/*
 * Names a file-private callback type that receives one Boolean and returns nothing.
 */
package com.weldezo.monqet.navigation

private typealias SetSmsAuto = (Boolean) -> Unit
