/*
 * Tests pure rules with no app launched. Auth errors are classified through AuthViewModel with a
 * stub repository. The tests also cover bank SMS parsing, category suggestion from free text,
 * installment and yearly-renewal month arithmetic, the monthly total flows and currency
 * formatting. month builds a Calendar on the 15th of a month with every other field cleared, so
 * only the year and month matter.
 */
package com.weldezo.monqet

import com.weldezo.monqet.data.AuthRepository
import com.weldezo.monqet.data.BankSmsParser
import com.weldezo.monqet.data.Category
import com.weldezo.monqet.data.CategoryClassifier
import com.weldezo.monqet.data.DisplayCurrency
import com.weldezo.monqet.data.Expense
import com.weldezo.monqet.data.Installment
import com.weldezo.monqet.data.MonqetUser
import com.weldezo.monqet.data.PERIOD_YEARLY
import com.weldezo.monqet.data.ParsedSms
import com.weldezo.monqet.data.RecurringExpense
import com.weldezo.monqet.data.formatCurrency
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, tested without the phone. */
class RulesTest {
    /**
     * Calendar months are zero-based, hence month - 1. clear() removes the time of day, so results
     * do not depend on when the test runs.
     */
    private fun month(year: Int, month: Int) = Calendar.getInstance().apply { clear(); set(year, month - 1, 15) }

    @Test fun authErrorsAreClassifiedByTheirMessage() {
        // viewModelScope runs on Dispatchers.Main, and the unconfined test dispatcher runs its
        // work eagerly, so authError is set by the time signInWithEmail returns. resetMain in
        // finally keeps later tests off this dispatcher.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            fun classify(message: String?): AuthError? {
                // Each call builds a fresh view model whose repository throws on sign-in with the
                // given message, so no earlier error carries over.
                val vm = AuthViewModel(object : AuthRepository {
                    override val currentUser = flowOf<MonqetUser?>(null)
                    override val isInitializing = flowOf(false)
                    override suspend fun signInWithEmail(email: String, password: String) = throw Exception(message)
                    override suspend fun signUpWithEmail(username: String, email: String, password: String) = Unit
                    override suspend fun signOut() = Unit
                    override suspend fun updateUsername(username: String) = Unit
                    override suspend fun updatePassword(newPassword: String) = Unit
                })
                vm.signInWithEmail("a@b.c", "x")
                return vm.authError.value
            }
            // A raw JSON error body is classified as well as plain messages.
            assertEquals(AuthError.InvalidCredentials, classify("""{"error_code":"invalid_credentials","msg":"Invalid login credentials"}"""))
            assertEquals(AuthError.UserExists, classify("User already registered"))
            assertEquals(AuthError.UserExists, classify("A user with this email address already exists"))
            assertEquals(AuthError.WeakPassword, classify("Password should be at least 6 characters."))
            assertEquals(AuthError.WeakPassword, classify("Password is too short"))
            // The earliest rule wins when a message matches several.
            assertEquals(AuthError.InvalidCredentials, classify("Invalid credentials: password should be at least 6 characters"))
            assertEquals(AuthError.Generic, classify("Unknown Error"))
            // A null message falls to Generic instead of failing.
            assertEquals(AuthError.Generic, classify(null))
        } finally {
            Dispatchers.resetMain()
        }
    }

    @Test fun bankSmsParserReadsSpendingAndDropsTheRest() {
        // Dot for thousands and comma for decimals: 1.234,56 reads as 1234.56, while 99.50 with
        // two digits after the dot reads as a decimal point.
        assertEquals(
            ParsedSms(1234.56, "MIGROS SANAL"),
            BankSmsParser.parse("Kartinizla 17/12/2026 tarihinde MIGROS SANAL tarafından 1.234,56 TL harcama yapilmistir."),
        )
        assertEquals(ParsedSms(99.5, "SHELL KADIKOY"), BankSmsParser.parse("KARTINIZLA 17/12 DE SHELL KADIKOY İSLEM 99.50TL"))
        // With no merchant in the text, the merchant is null but the spending is still kept.
        assertEquals(ParsedSms(1200.0, null), BankSmsParser.parse("1200 TL tutarinda harcama yapildi"))
        // Incoming money, refunds, notices without an amount and a zero amount all yield null.
        assertNull(BankSmsParser.parse("Hesabiniza 500 TL havale geldi"))
        assertNull(BankSmsParser.parse("MIGROS tarafından 250,00 TL harcama iade edilmistir"))
        assertNull(BankSmsParser.parse("Harcama limitiniz guncellendi"))
        assertNull(BankSmsParser.parse("0,00 TL harcama"))
        // 1.250 with no decimals takes the dot as a thousands separator, giving 1250.
        assertEquals(ParsedSms(1250.0, null), BankSmsParser.parse("1.250 TL harcama yapildi"))
        // Plain ASCII capitals: "I" is read as "i", for spend and for exclusion words alike.
        assertEquals(ParsedSms(75.0, null), BankSmsParser.parse("75,00 TL ALISVERIS YAPILDI"))
        assertNull(BankSmsParser.parse("250,00 TL HARCAMA IADE EDILDI"))
    }

    @Test fun categoryClassifierTakesTheFirstMatchingRule() {
        // The same store name gives FOOD when a food word follows it and SHOPPING on its own, so
        // the food rule must come earlier.
        assertEquals(Category.FOOD, CategoryClassifier.suggest("Trendyol Yemek siparis"))
        assertEquals(Category.SHOPPING, CategoryClassifier.suggest("trendyol"))
        assertEquals(Category.MARKET, CategoryClassifier.suggest("Getir Market"))
        assertEquals(Category.ENTERTAINMENT, CategoryClassifier.suggest("NETFLIX.COM"))
        // Blank or unknown text gives no suggestion.
        assertNull(CategoryClassifier.suggest("   "))
        assertNull(CategoryClassifier.suggest("kira"))
        // Capital İ and Ö in the text still match the lower-case rule.
        assertEquals(Category.MARKET, CategoryClassifier.suggest("MİGROS KADIKÖY"))
    }

    @Test fun installmentMonthsCountFromTheStartMonthAcrossYears() {
        val plan = Installment(name = "Phone", totalAmount = 1200.0, months = 12, category = Category.SHOPPING, startYear = 2025, startMonth = 11)
        // 1200 over 12 months is 100 a month.
        assertEquals(100.0, plan.monthlyAmount, 0.0)
        // The plan runs from its start month through the eleventh month after it. In the plan's
        // fourth month, 9 payments remain including that month's. Before the start all 12 remain,
        // and after the end none do.
        assertEquals(9, plan.remainingMonths(month(2026, 2)))
        assertEquals(12, plan.remainingMonths(month(2025, 6)))
        assertEquals(0, plan.remainingMonths(month(2027, 3)))
        assertTrue(plan.isActive(month(2026, 10)))
        // isActive holds through the last payment month and turns false the month after.
        assertFalse(plan.isActive(month(2026, 11)))
    }

    @Test fun yearlyRenewalWrapsToNextYearAndMonthlyHasNone() {
        val yearly = RecurringExpense(name = "Domain", amount = 300.0, category = Category.OTHER, billingDay = 3, period = PERIOD_YEARLY, billingMonth = 2)
        // Billing month 2, seen from month 11, is 3 months ahead in the next year. In the billing
        // month itself the count is 0.
        assertEquals(3, yearly.monthsUntilRenewal(month(2026, 11)))
        assertEquals(0, yearly.monthsUntilRenewal(month(2026, 2)))
        // Without a billing month, or with a monthly period, there is no renewal count.
        assertNull(yearly.copy(billingMonth = null).monthsUntilRenewal(month(2026, 2)))
        assertNull(yearly.copy(period = "monthly").monthsUntilRenewal(month(2026, 2)))
    }

    @Test fun monthlyTotalsCountOnlyActiveMonthlyItems() = runBlocking {
        val netflix = RecurringExpense(name = "Netflix", amount = 99.0, category = Category.ENTERTAINMENT, billingDay = 5)
        // Only the active monthly item counts. The inactive 50 and the yearly 300 are left out,
        // giving 99.
        val recurring = listOf(netflix, netflix.copy(amount = 50.0, active = false), netflix.copy(amount = 300.0, period = PERIOD_YEARLY))
        assertEquals(99.0, RecurringMonthlyTotalFlow(flowOf(recurring)).first(), 0.0)

        val now = Calendar.getInstance()
        val running = Installment(name = "TV", totalAmount = 600.0, months = 6, category = Category.SHOPPING,
            startYear = now[Calendar.YEAR], startMonth = now[Calendar.MONTH] + 1)
        // The same six-month plan started two years earlier has ended and adds nothing.
        val finished = running.copy(startYear = now[Calendar.YEAR] - 2)
        assertEquals(100.0, InstallmentMonthlyTotalFlow(flowOf(listOf(running, finished))).first(), 0.0)
        assertEquals(0.0, InstallmentMonthlyTotalFlow(flowOf(emptyList())).first(), 0.0)

        val expenses = listOf(Expense(amount = 10.0, category = Category.FOOD), Expense(amount = 5.0, category = Category.FOOD),
            Expense(amount = 7.0, category = Category.HEALTH))
        // Amounts are summed per category, so food gets 10 + 5 = 15.
        assertEquals(mapOf(Category.FOOD to 15.0, Category.HEALTH to 7.0), CategoryTotalsFlow(flowOf(expenses)).first())
    }

    @Test fun amountsConvertFromLiraWithTheDisplayRate() {
        // Rates are units of the display currency per lira, so 1000 × 0.029 gives 29.00 dollars.
        val rates = mapOf("USD" to 0.029, "EUR" to 0.025)
        assertEquals("$29.00", formatCurrency(1000.0, DisplayCurrency.USD, rates))
        assertEquals("€25.00", formatCurrency(1000.0, DisplayCurrency.EUR, rates))
        // Lira is not converted even when the map holds a rate for it.
        assertEquals("₺1,000.00", formatCurrency(1000.0, DisplayCurrency.TRY, rates + ("TRY" to 3.0)))
        // With no rate for the chosen currency, the lira amount is shown unconverted under the
        // foreign sign.
        assertEquals("$1,000.00", formatCurrency(1000.0, DisplayCurrency.USD, emptyMap()))
    }
}
