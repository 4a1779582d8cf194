package com.games.sdk;

/**
 * ISO 4217 currency codes accepted by SdkPlatform.purchase; the name is sent as the currency.
 */
public enum CurrencyCode {
    USD, EUR, GBP, JPY, KRW, CNY, TWD, HKD, RUB, TRY, BRL, MXN, CAD, AUD, INR, IDR, THB, VND,
    PHP, MYR, SGD, PLN, SEK, NOK, DKK, CHF, CZK, HUF, SAR, AED, EGP, ARS, CLP, COP, PEN, ZAR,
    NZD, UAH, ILS, KZT, QAR, PKR, NGN
}
