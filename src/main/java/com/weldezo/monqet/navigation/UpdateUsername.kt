/*
 * Names a file-private callback type that receives one String and returns nothing.
 */
package com.weldezo.monqet.navigation

private typealias UpdateUsername = (String) -> Unit
