/*
 * The payment kinds the SDK tells apart: UPI and card.
 */
package payment

enum class PaymentType { UPI, CARD }
