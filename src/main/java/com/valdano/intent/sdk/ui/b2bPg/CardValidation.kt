/*
 * Decides from the launch extras whether the card may be used, then, on the main thread, either
 * starts the payment or posts a cancelled PgFinish.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.PgFinish
import viewmodel.B2bPgViewModelV2
import viewmodel.PaymentInfo

/**
 * Checks the card details of the launch extras as a card form would. Valid details go on to the
 * payment; invalid ones end it, cancelled, with ERROR_INVALID_CARD_DETAILS.
 */
internal suspend fun validateCardDetails(activity: B2bPgActivity, showLoaderOnLaunch: Boolean, response: String?) {
    val viewModel = ViewModelProvider(activity)[B2bPgViewModelV2::class.java]
    val valid = isValidCard(viewModel.info)
    // LiveData's value setter and start() both need the main thread.
    withContext(Dispatchers.Main) {
        if (valid) {
            viewModel.start(response, showLoaderOnLaunch)
        } else {
            val resultBundle = Bundle().apply { putString("key_error_code", "ERROR_INVALID_CARD_DETAILS") }
            viewModel.apiEvents.value = PgFinish(null, true, resultBundle)
        }
    }
}

private fun isValidCard(info: PaymentInfo): Boolean {
    // Spaces are dropped first, and a missing number fails at once.
    val digits = info.cardNumber?.replace(" ", "") ?: return false
    if (digits.length !in 12..19 || !digits.all(Char::isDigit) || info.cardExpiryMonth !in 1..12) {
        return false
    }
    // Luhn check: every second digit from the right is doubled, and the sum ends in 0.
    val sum = digits.reversed().mapIndexed { i, c ->
        val d = (c - '0') * (i % 2 + 1)
        // A doubled digit above 9 loses 9, so 8 doubled is 16 and gives 7. For 4111 1111 1111 1111
        // the sum is 8 + 14 + 8 = 30, so it passes.
        if (d > 9) d - 9 else d
    }.sum()
    // An expiry in the current month still passes.
    return sum % 10 == 0 && !YearMonth.of(info.cardExpiryYear, info.cardExpiryMonth).isBefore(YearMonth.now())
}
