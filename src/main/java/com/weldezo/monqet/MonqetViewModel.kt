package com.weldezo.monqet

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.weldezo.monqet.data.AvatarStore
import com.weldezo.monqet.data.BudgetRepository
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.CurrencyPreferences
import com.weldezo.monqet.data.DisplayCurrency
import com.weldezo.monqet.data.ExchangeRatesRepository
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.ExpenseRepository
import com.weldezo.monqet.data.FeedbackCategory
import com.weldezo.monqet.data.FeedbackRepository
import com.weldezo.monqet.data.Installment
import com.weldezo.monqet.data.InstallmentRepository
import com.weldezo.monqet.data.ParsedExpense
import com.weldezo.monqet.data.ReceiptScanRepository
import com.weldezo.monqet.data.RecurringExpense
import com.weldezo.monqet.data.RecurringRepository
import com.weldezo.monqet.data.ScannedReceipt
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Minimum gap between two feedback sends; a send inside it is refused as RateLimited. */
private const val FEEDBACK_GAP_MS = 30_000L

class MonqetViewModel(
    val repository: ExpenseRepository,
    private val budgetRepository: BudgetRepository,
    private val recurringRepository: RecurringRepository,
    private val installmentRepository: InstallmentRepository,
    private val feedbackRepository: FeedbackRepository,
    private val receiptScanRepository: ReceiptScanRepository,
    private val ratesRepository: ExchangeRatesRepository,
    private val avatarStore: AvatarStore,
    private val prefs: CurrencyPreferences,
) : ViewModel() {

    /** Collected while a screen subscribes, and for 5 s after the last one leaves. */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initial)

    val expenses: StateFlow<List<Expense>> = repository.allExpenses.state(emptyList())
    val todayTotal: StateFlow<Double> = repository.totalSince(startOfDay(0)).state(0.0)
    val categoryBreakdown: StateFlow<Map<Category, Double>> =
        CategoryTotalsFlow(repository.expensesSince(startOfMonth())).state(emptyMap())
    val weeklyData: StateFlow<List<DailyTotal>> =
        WeeklyDataFlow(repository.expensesSince(startOfDay(-6)), this).state(emptyList())
    val categoryBudgets: StateFlow<Map<Category, Double>> = budgetRepository.budgets.state(emptyMap())
    val recurringExpenses: StateFlow<List<RecurringExpense>> =
        recurringRepository.recurringExpenses.state(emptyList())
    val monthlyRecurringTotal: StateFlow<Double> =
        RecurringMonthlyTotalFlow(recurringExpenses).state(0.0)
    val installments: StateFlow<List<Installment>> = installmentRepository.installments.state(emptyList())
    val monthlyInstallmentTotal: StateFlow<Double> =
        InstallmentMonthlyTotalFlow(installments).state(0.0)
    val avatar: StateFlow<Bitmap?> = avatarStore.avatar

    private val _monthlyBudget = MutableStateFlow(prefs.monthlyBudget)
    val monthlyBudget = _monthlyBudget.asStateFlow()
    private val _displayCurrency = MutableStateFlow(prefs.displayCurrency)
    val displayCurrency = _displayCurrency.asStateFlow()
    private val _exchangeRates = MutableStateFlow(prefs.exchangeRates)
    val exchangeRates = _exchangeRates.asStateFlow()
    private val _smsAuto = MutableStateFlow(prefs.getSmsAutoEntry())
    val smsAuto = _smsAuto.asStateFlow()
    private val _appLock = MutableStateFlow(prefs.appLock)
    val appLock = _appLock.asStateFlow()

    private val _showAddSheet = MutableStateFlow(false)
    val showAddSheet = _showAddSheet.asStateFlow()
    private val _isScanning = MutableStateFlow(false)
    val isScanning = _isScanning.asStateFlow()
    private val _scannedReceipt = MutableStateFlow<ScannedReceipt?>(null)
    val scannedReceipt = _scannedReceipt.asStateFlow()
    private val _feedbackState = MutableStateFlow(FeedbackState.Idle)
    val feedbackState = _feedbackState.asStateFlow()
    private var lastFeedbackAt = 0L

    /** Set by importParsedExpenses once every row is added; null until an import ran. */
    val _csvImportCount = MutableStateFlow<Int?>(null)
    val csvImportCount = _csvImportCount.asStateFlow()

    init {
        viewModelScope.launch {
            avatarStore.syncFromRemote()
            ratesRepository.fetchRates()?.let { saveExchangeRates(it) }
        }
    }

    /** The last seven days, oldest first, each labelled with its short weekday name. */
    fun buildWeeklyData(expenses: List<Expense>): List<DailyTotal> {
        val label = SimpleDateFormat("EEE", Locale.getDefault())
        return (-6..0).map { offset ->
            val from = startOfDay(offset)
            val to = startOfDay(offset + 1)
            DailyTotal(
                label.format(from),
                expenses.filter { it.timestamp in from until to }.sumOf { it.amount },
            )
        }
    }

    fun openAddSheet() { _showAddSheet.value = true }
    fun closeAddSheet() { _showAddSheet.value = false }

    fun addExpense(amount: Double, category: Category, note: String) = viewModelScope.launch {
        repository.addExpense(Expense(amount = amount, category = category, note = note))
    }

    fun deleteExpense(expense: Expense) = viewModelScope.launch { repository.deleteExpense(expense) }

    /** Reads, downscales and scans the image at [uri]; the result fills the add sheet. */
    fun scanReceipt(resolver: ContentResolver, uri: Uri) = viewModelScope.launch {
        scanReceiptImage(resolver, uri, this@MonqetViewModel)
    }

    suspend fun scanReceipt(imageBytes: ByteArray) {
        _isScanning.value = true
        try {
            _scannedReceipt.value = receiptScanRepository.scan(imageBytes)
        } finally {
            _isScanning.value = false
        }
    }

    fun clearScannedReceipt() { _scannedReceipt.value = null }

    fun sendFeedback(message: String, category: FeedbackCategory) {
        val now = System.currentTimeMillis()
        if (lastFeedbackAt != 0L && now - lastFeedbackAt < FEEDBACK_GAP_MS) {
            _feedbackState.value = FeedbackState.RateLimited
            return
        }
        lastFeedbackAt = now
        _feedbackState.value = FeedbackState.Sending
        viewModelScope.launch {
            val sent = feedbackRepository.send(message, category)
            _feedbackState.value = if (sent) FeedbackState.Sent else FeedbackState.Error
        }
    }

    fun resetFeedbackState() { _feedbackState.value = FeedbackState.Idle }

    fun exportCsv(resolver: ContentResolver, uri: Uri) = viewModelScope.launch {
        writeExpensesCsv(resolver, uri, this@MonqetViewModel)
    }

    fun importExpenses(rows: List<ParsedExpense>) = viewModelScope.launch { importParsedExpenses(rows, this@MonqetViewModel) }

    fun setAvatar(uri: Uri) = viewModelScope.launch { avatarStore.save(uri) }

    fun setCategoryBudget(category: Category, monthlyLimit: Double) = viewModelScope.launch {
        budgetRepository.setBudget(category, monthlyLimit)
    }

    fun setMonthlyBudget(budget: Double) {
        prefs.monthlyBudget = budget
        _monthlyBudget.value = budget
    }

    fun saveDisplayCurrency(currency: DisplayCurrency) {
        prefs.displayCurrency = currency
        _displayCurrency.value = currency
    }

    fun saveExchangeRates(rates: Map<String, Double>) {
        prefs.exchangeRates = rates
        _exchangeRates.value = prefs.exchangeRates
    }

    fun setSmsImportEnabled(enabled: Boolean) {
        prefs.setSmsAutoEntry(enabled)
        _smsAuto.value = enabled
    }

    fun setAppLockEnabled(enabled: Boolean) {
        prefs.appLock = enabled
        _appLock.value = enabled
    }

    fun addRecurringExpense(
        name: String, amount: Double, category: Category, billingDay: Int, period: String, billingMonth: Int?,
    ) = viewModelScope.launch {
        recurringRepository.addRecurring(name, amount, category, billingDay, period, billingMonth)
    }

    fun setRecurringActive(recurring: RecurringExpense, active: Boolean) = viewModelScope.launch {
        recurringRepository.setActive(recurring, active)
    }

    fun deleteRecurringExpense(recurring: RecurringExpense) = viewModelScope.launch {
        recurringRepository.deleteRecurring(recurring)
    }

    fun addInstallment(name: String, totalAmount: Double, months: Int, category: Category) = viewModelScope.launch {
        installmentRepository.addInstallment(name, totalAmount, months, category)
    }

    fun updateInstallment(installment: Installment) = viewModelScope.launch {
        installmentRepository.updateInstallment(installment)
    }

    fun deleteInstallment(installment: Installment) = viewModelScope.launch {
        installmentRepository.deleteInstallment(installment)
    }
}

/** Local midnight [dayOffset] days from today. */
private fun startOfDay(dayOffset: Int): Long = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, dayOffset)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** Local midnight on the first day of this month. */
private fun startOfMonth(): Long = startOfDay(1 - Calendar.getInstance()[Calendar.DAY_OF_MONTH])
