/*
 * Reads the payment details from the launch extras and builds the viewmodel that holds them. The
 * factory always makes a B2bPgViewModelV2 from its extras, whatever class is asked for.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import core.DataFactory

/** What the launch extras say of the payment. */
class PaymentInfo(extras: Bundle?) {
    val paymentType = extras?.getString("payment_type")
    val cardNumber = extras?.getString("card_number")
    /**
     * An absent key or null extras gives 0, which fails the card month check.
     */
    val cardExpiryMonth = extras?.getInt("card_expiry_month") ?: 0
    val cardExpiryYear = extras?.getInt("card_expiry_year") ?: 0
}

class B2bPgViewModelV2(extras: Bundle?) : B2bPgBaseViewModel() {
    val info = PaymentInfo(extras)
}

class B2bPgViewModelFactory(dataFactory: DataFactory, private val extras: Bundle?) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = B2bPgViewModelV2(extras) as T
}
