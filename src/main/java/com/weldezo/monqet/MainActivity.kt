/*
 * Hosts the app's whole Compose screen tree and puts it behind an optional biometric or
 * screen-lock check, then behind the sign-in state from AuthViewModel. Once a user is signed in,
 * it asks for notification permission on Android 13 and later, schedules reminders, shows the
 * navigation host and keeps the widget's stored totals in step with the view model. Receipt
 * capture is a chain of two result launchers: a granted permission starts the camera, and a saved
 * photo opens the add sheet and hands the image to the view model for scanning. An EXTRA_OPEN_ADD
 * flag opens the add sheet both at creation and on later intents.
 */
package com.weldezo.monqet

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.glance.appwidget.updateAll
import com.weldezo.monqet.data.CurrencyPreferences
import com.weldezo.monqet.navigation.MonqetNavHost
import com.weldezo.monqet.notifications.scheduleReminders
import com.weldezo.monqet.ui.screens.LoginScreen
import com.weldezo.monqet.ui.theme.MonqetTheme
import com.weldezo.monqet.ui.theme.accent
import com.weldezo.monqet.ui.theme.background
import com.weldezo.monqet.widget.EXTRA_OPEN_ADD
import com.weldezo.monqet.widget.MonqetWidget
import com.weldezo.monqet.widget.WIDGET_KEY_LIMIT
import com.weldezo.monqet.widget.WIDGET_KEY_TODAY
import java.io.File
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.compose.viewmodel.koinViewModel

class MainActivity : AppCompatActivity() {
    /**
     * Scoped to the activity, so the camera callbacks, the widget sync and the navigation host all
     * act on one shared state.
     */
    private val monqetVm: MonqetViewModel by viewModel()
    private val appPrefs: CurrencyPreferences by inject()

    /**
     * The launchers are fields because registerForActivityResult must run before the activity
     * starts. The callback rebuilds the URI instead of remembering it, which works because
     * receiptPhotoUri always names the same cache file, so each capture overwrites the last one. A
     * cancelled or failed capture does nothing.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) {
            monqetVm.openAddSheet()
            monqetVm.scanReceipt(contentResolver, receiptPhotoUri())
        }
    }

    /**
     * If the permission is denied, the camera simply does not open.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) takePicture.launch(receiptPhotoUri())
        }

    /**
     * Gates the lock so that turning on the lock setting cannot shut out a device that has neither
     * weak biometrics nor a screen-lock credential.
     */
    private fun canUseAppLock(): Boolean =
        BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * A fresh prompt is built on every call, and only success is handled. An error or a cancel
     * leaves the caller locked, and the user can retry with the unlock button.
     */
    fun showUnlockPrompt(onSuccess: () -> Unit) {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            })
        // Device credentials are among the allowed authenticators, so no negative button text is
        // set; BiometricPrompt rejects one in that combination.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_lock_prompt_title))
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
        prompt.authenticate(info)
    }

    private fun receiptPhotoUri(): Uri {
        // The parent directory is created first so the file path exists. The authority has to
        // match a FileProvider registered under the package name plus ".fileprovider".
        val file = File(cacheDir, "receipts/capture.jpg").apply { parentFile?.mkdirs() }
        return FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
    }

    /**
     * The permission dialog appears only when the permission is missing; once it is granted, the
     * permission launcher goes on to the capture.
     */
    fun launchReceiptCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) takePicture.launch(receiptPhotoUri())
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This runs before setContent, so a launch from the widget composes with the add sheet
        // already open.
        if (intent?.getBooleanExtra(EXTRA_OPEN_ADD, false) == true) monqetVm.openAddSheet()
        setContent {
            MonqetTheme {
                // The flag is saveable so rotation does not lock the app again. It starts true
                // when the lock is off or cannot be used. For example, appLock true with no
                // credential enrolled gives !true || !false, which is true, so the app starts
                // unlocked.
                var unlocked by rememberSaveable { mutableStateOf(!appPrefs.appLock || !canUseAppLock()) }
                if (!unlocked) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(background),
                        contentAlignment = Alignment.Center,
                    ) {
                        TextButton(onClick = { showUnlockPrompt { unlocked = true } }) {
                            Text(getString(R.string.app_lock_unlock), color = accent)
                        }
                    }
                    // Prompts automatically once on entering the locked branch; the button above
                    // covers a dismissed prompt.
                    LaunchedEffect(Unit) { showUnlockPrompt { unlocked = true } }
                } else {
                    val authModel: AuthViewModel = koinViewModel()
                    val user by authModel.currentUser.collectAsState()
                    val initializing by authModel.isInitializing.collectAsState()
                    val loading by authModel.isLoading.collectAsState()
                    val authError by authModel.authError.collectAsState()

                    // The result is ignored, and reminders are scheduled whether or not the user
                    // grants notifications.
                    val notificationPermission = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestPermission(),
                    ) {}
                    // Re-runs on every change of user but acts only when someone is signed in, so
                    // signing out schedules nothing.
                    LaunchedEffect(user) {
                        if (user != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED
                            ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            scheduleReminders(this@MainActivity)
                        }
                    }

                    // Shows a plain background while auth state resolves, so the login screen does
                    // not flash before a known user appears.
                    if (initializing) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(background),
                        )
                    } else if (user == null) {
                        LoginScreen(
                            isLoading = loading,
                            authError = authError,
                            onLogin = authModel::signInWithEmail,
                            onRegister = authModel::signUpWithEmail,
                        )
                    } else {
                        MonqetNavHost(
                            vm = monqetVm,
                            authVm = authModel,
                            onLaunchCamera = ::launchReceiptCamera,
                        )
                        val todayTotal by monqetVm.todayTotal.collectAsState()
                        val budget by monqetVm.monthlyBudget.collectAsState()
                        // Keyed on both values, so a change to either rewrites the stored numbers
                        // and refreshes every widget instance. For example, a budget of 900 stores
                        // a limit of 30.0, and a today total of 12.5 stores 12.5f.
                        LaunchedEffect(todayTotal, budget) {
                            // The widget shows today's total against a daily share of the monthly budget.
                            getSharedPreferences("monqet_prefs", MODE_PRIVATE).edit()
                                .putFloat(WIDGET_KEY_TODAY, todayTotal.toFloat())
                                .putFloat(WIDGET_KEY_LIMIT, (budget / 30.0).toFloat())
                                .apply()
                            MonqetWidget().updateAll(this@MainActivity)
                        }
                    }
                }
            }
        }
    }

    /**
     * The intent handed in here is never passed to setIntent, so the activity's own intent, which
     * onCreate checked, stays the original one; this check covers taps that reach the running
     * instance.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_ADD, false)) monqetVm.openAddSheet()
    }
}
