/*
 * Holds shared boxed Short codes for currency, discount type, transaction kind and plain counts;
 * AppUtils.getCurrencyNames keys its map on the currency pair.
 */
package unnamed;

public class ShortConstants {

    //currency
    public static final Short CURRENCY_VND = 1;
    public static final Short CURRENCY_USD = 2;
    /**
     * Values overlap between groups, so 1 alone cannot tell a currency, a discount type and a
     * transaction kind apart.
     */
    public static final Short DISCOUNT_TYPE_AMOUNT = 1;
    public static final Short VALUE_TWO_ALT = 2;
    public static final Short ZERO = 0;
    public static final Short ONE = 1;
    public static final Short TWO = 2;
    public static final Short THREE = 3;
    public static final Short FOUR = 4;
    public static final Short FIVE = 5;
    public static final Short SIX = 6;
    public static final Short TRANSACTION_PACKAGE_PURCHASE = 1;
    public static final Short TRANSACTION_PACKAGE_EXTENSION = 2;
    public static final Short TRANSACTION_DEVICE_PURCHASE = 3;
}
