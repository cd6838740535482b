/*
 * Turns a failure code string into a payment failure reason that carries a user-facing message,
 * with DEFAULT_MESSAGE as the fallback.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

public enum PaymentFailureReason
{
    DECLINED_CARD("Your card was declined."),
    PROCESSING_FAILED("An error occurred while processing your card. Try again in a little bit."),
    INVALIDE_CVC("Your card's security code is incorrect."),
    EXPIRED_CARD("Your card has expired."),
    DEFAULT_MESSAGE("Your subscription failed."),
    INVOICE_FAILED("Payment failed due to expired card or low balance or invalid card."),
    SUBSCRIPTION_CANCELED(""),
    INVOICE_PAYMENT_ACTION_REQUIRED("Action required from the customer");
    
    private String message;
    PaymentFailureReason(String message)
    {
        this.message = message;
    }
    
    /**
     * Returns the message given in the constant's declaration, not the constant name that isValid
     * matches on.
     */
    public String getDisplayText()
    {
        return message;
    }
    
    /**
     * Matches the input case-insensitively against each constant's name, because the enum does not
     * override toString, and never against the message text. So expired_card gives EXPIRED_CARD,
     * while Your card has expired. gives DEFAULT_MESSAGE. Input that fails StringUtil.isValid, and
     * any text that matches no constant, also gives DEFAULT_MESSAGE.
     */
    public static PaymentFailureReason isValid(String failureMessage)
    {
        if (!StringUtil.isValid(failureMessage))
        {
            return DEFAULT_MESSAGE;
        }
        
        if (failureMessage.equalsIgnoreCase(DECLINED_CARD.toString()))
        {
            return DECLINED_CARD;
        }
        
        if (failureMessage.equalsIgnoreCase(PROCESSING_FAILED.toString()))
        {
            return PROCESSING_FAILED;
        }
        
        if (failureMessage.equalsIgnoreCase(INVALIDE_CVC.toString()))
        {
            return INVALIDE_CVC;
        }
        
        if (failureMessage.equalsIgnoreCase(EXPIRED_CARD.toString()))
        {
            return EXPIRED_CARD;
        }
        
        if (failureMessage.equalsIgnoreCase(INVOICE_FAILED.toString()))
        {
            return INVOICE_FAILED;
        }
        
        if (failureMessage.equalsIgnoreCase(SUBSCRIPTION_CANCELED.toString()))
        {
            return SUBSCRIPTION_CANCELED;
        }
        
        if (failureMessage.equalsIgnoreCase(INVOICE_PAYMENT_ACTION_REQUIRED.toString()))
        {
            return INVOICE_PAYMENT_ACTION_REQUIRED;
        }
        
        return DEFAULT_MESSAGE;
        
    }
}
