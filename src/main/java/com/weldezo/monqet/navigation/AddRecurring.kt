/*
 * Names a file-private callback taking string, double, Category, int, string and nullable int.
 */
package com.weldezo.monqet.navigation

import com.weldezo.monqet.data.Category

private typealias AddRecurring = (String, Double, Category, Int, String, Int?) -> Unit
