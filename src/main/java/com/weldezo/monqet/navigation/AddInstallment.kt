/*
 * Names a file-private callback type taking string, double, int and Category.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.Category

private typealias AddInstallment = (String, Double, Int, Category) -> Unit
