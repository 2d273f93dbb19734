/*
 * Names a file-private callback type that takes no arguments and returns nothing.
 */
package com.weldezo.monqet.navigation

private typealias SignOut = () -> Unit
