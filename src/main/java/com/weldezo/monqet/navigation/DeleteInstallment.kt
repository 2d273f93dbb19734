/*
 * Names a file-private callback type that receives a single Installment and returns nothing.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.Installment

private typealias DeleteInstallment = (Installment) -> Unit
