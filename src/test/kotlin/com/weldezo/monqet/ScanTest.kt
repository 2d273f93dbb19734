/*
 * Follows a receipt photo from the camera intent to a stored expense. The test grants camera
 * permission and starts the capture from the activity. It writes a fixture image to the file
 * behind the capture Uri and returns RESULT_OK through the shadow activity. It then waits for the
 * scanned amount and item to fill the add sheet, and saving stores a MARKET expense of 45.50.
 */
package com.weldezo.monqet

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.ExpenseRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTest() {
    @Test fun cameraPhotoIsScannedAndFillsTheAddSheet() {
        signUp()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val scenario = launch()
        waitForText("Ayla")
        scenario.onActivity { activity ->
            activity.launchReceiptCamera()
            // Robolectric starts no camera. The shadow records the capture request so the test can
            // answer it.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            // The camera writes its photo to the cache file behind the Uri it was handed.
            File(activity.cacheDir, "receipts/capture.jpg")
                .writeBytes(javaClass.getResourceAsStream("/receipt.jpg")!!.readBytes())
            // The result Intent is empty because the photo is read from the file, not from the
            // returned data.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        waitForText("45.50")
        waitForText("EKMEK")
        click("Save Expense")
        waitForText("Market is your top category this month.")
        val stored = runBlocking { koin<ExpenseRepository>().allExpenses.first() }.single()
        // The small delta allows for the double read from "45.50".
        assertEquals(45.5, stored.amount, 0.001)
        assertEquals(Category.MARKET, stored.category)
    }
}
