package com.weldezo.monqet.di

import com.weldezo.monqet.AuthViewModel
import com.weldezo.monqet.MonqetViewModel
import com.weldezo.monqet.R
import com.weldezo.monqet.data.AuthRepository
import com.weldezo.monqet.data.AvatarStore
import com.weldezo.monqet.data.BudgetRepository
import com.weldezo.monqet.data.CurrencyPreferences
import com.weldezo.monqet.data.ExchangeRatesRepository
import com.weldezo.monqet.data.ExpenseRepository
import com.weldezo.monqet.data.FeedbackRepository
import com.weldezo.monqet.data.InstallmentRepository
import com.weldezo.monqet.data.ReceiptScanRepository
import com.weldezo.monqet.data.RecurringRepository
import com.weldezo.monqet.data.SupabaseAuthRepository
import com.weldezo.monqet.data.SupabaseBudgetRepository
import com.weldezo.monqet.data.SupabaseExpenseRepository
import com.weldezo.monqet.data.SupabaseInstallmentRepository
import com.weldezo.monqet.data.SupabaseRecurringRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    // The project's URL and key come from res/values/supabase.xml.
    single<SupabaseClient> {
        createSupabaseClient(
            supabaseUrl = androidContext().getString(R.string.supabase_url),
            supabaseKey = androidContext().getString(R.string.supabase_key),
        ) {
            install(Auth)
            install(Postgrest)
            install(Storage)
        }
    }
    single {
        HttpClient(OkHttp) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
    }
    single<AuthRepository> { SupabaseAuthRepository(get()) }
    single<ExpenseRepository> { SupabaseExpenseRepository(get()) }
    single<BudgetRepository> { SupabaseBudgetRepository(get()) }
    single<RecurringRepository> { SupabaseRecurringRepository(get()) }
    single<InstallmentRepository> { SupabaseInstallmentRepository(get()) }
    single { FeedbackRepository(get(), get()) }
    single { ReceiptScanRepository(get(), get()) }
    single { ExchangeRatesRepository(get(), get()) }
    single { AvatarStore(androidContext(), get()) }
    single { CurrencyPreferences(androidContext()) }
    viewModel { MonqetViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { AuthViewModel(get()) }
}
