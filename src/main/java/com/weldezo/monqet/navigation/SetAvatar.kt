/*
 * Names a file-private callback type that receives one Android Uri and returns nothing.
 */
package com.weldezo.monqet.navigation

import android.net.Uri

private typealias SetAvatar = (Uri) -> Unit
