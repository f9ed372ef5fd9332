/*
 * Holds the server endpoint addresses for the API helper classes, each built by concatenating one
 * base address with a resource path. Values ending in a hyphen are prefixes to which a caller
 * appends an id: CarModelApi adds its id argument to LIST_CAR_MODEL, so id "7" gives the base
 * followed by "/listCarModel-7". String.concat is a method call, so none of these fields is a
 * compile-time constant. They are built when the class is initialised and are read at run time by
 * callers.
 */
package unnamed;

public class ApiUrls {

    /**
     * No shared field holds the base literal, so pointing at another server means changing it on
     * every line here.
     */
    public static final String LOGIN = "http://api.example:8080/engine".concat("/login");
    //Account API
    public static final String ACCOUNT = "http://api.example:8080/engine".concat("/account");
    /**
     * Ends in a hyphen, the same pattern that CarModelApi, CarBodyTypeApi and ContentApi complete
     * by appending an id string directly after it, with no slash.
     */
    public static final String ACCOUNT_DETAIL = "http://api.example:8080/engine".concat("/account/account-");
    /**
     * Resolves to exactly the same string as ACCOUNT, so both names reach one path.
     */
    public static final String ACCOUNT_ALIAS = "http://api.example:8080/engine".concat("/account");
    /**
     * This constant and the next four are sub-paths of /account, so each starts with ACCOUNT's
     * full address.
     */
    public static final String UPDATE_PASSWORD = "http://api.example:8080/engine".concat("/account/updatePassword");
    public static final String ACTIVE = "http://api.example:8080/engine".concat("/account/active");
    public static final String SEND_ACTIVE_AGAIN = "http://api.example:8080/engine".concat("/account/sendActiveAgain");
    public static final String UNAUTHORIZED = "http://api.example:8080/engine".concat("/account/unauthorized");
    public static final String FORGOT_PASSWORD = "http://api.example:8080/engine".concat("/account/forgotPw");

    //Device API
    public static final String DEVICE_LIST = "http://api.example:8080/engine".concat("/device/list");
    public static final String REGISTER_BARCODE = "http://api.example:8080/engine".concat("/device/registerBarcode");
    public static final String DEVICE = "http://api.example:8080/engine".concat("/device");
    /**
     * Uses the plural /devices segment, unlike DEVICE_LIST, REGISTER_BARCODE and DEVICE, which sit
     * under /device.
     */
    public static final String DEVICE_LATEST_CONTENT = "http://api.example:8080/engine".concat("/devices/lastest/getContent");

    //Flag API
    public static final String FLAG = "http://api.example:8080/engine".concat("/flag");

    //Car API
    public static final String CAR_LIST = "http://api.example:8080/engine".concat("/car/list");
    /**
     * CarApi.createCar sends its detail request here, while getCarList uses CAR_LIST.
     */
    public static final String CAR = "http://api.example:8080/engine".concat("/car");
    /**
     * Holds the same string as CAR.
     */
    public static final String CAR_ALIAS = "http://api.example:8080/engine".concat("/car");
    //Alarm Basic
    public static final String ALARM_BASIC_LIST = "http://api.example:8080/engine".concat("/alarmbasic/list");
    /**
     * AlarmApi.updateAlarmBasic sends its single-item request here; the list request goes to
     * ALARM_BASIC_LIST instead.
     */
    public static final String ALARM_BASIC = "http://api.example:8080/engine".concat("/alarmbasic");
    //SOS Setting
    public static final String SOS_LIST = "http://api.example:8080/engine".concat("/sos/list");
    /**
     * Follows the same list/single pairing as the alarm-basic paths, with SOS_LIST serving the
     * list.
     */
    public static final String SOS = "http://api.example:8080/engine".concat("/sos");
    //Manufacture
    public static final String LIST_MANUFACTURE = "http://api.example:8080/engine".concat("/listManufacture-");
    //Car Model
    public static final String LIST_CAR_MODEL = "http://api.example:8080/engine".concat("/listCarModel-");
    //Car Type
    public static final String LIST_CAR_BODY_TYPE = "http://api.example:8080/engine".concat("/listCarBodyType-");
    //Remind
    public static final String LIST_REMIND = "http://api.example:8080/engine".concat("/listRemind");
    /**
     * Single-item path; LIST_REMIND, unlike the other list prefixes that end in a hyphen, takes no
     * suffix.
     */
    public static final String REMIND = "http://api.example:8080/engine".concat("/remind");
    //Status Remind
    public static final String CHANGE_STATUS_REMIND = "http://api.example:8080/engine".concat("/changeStatusRemind");
    //Location
    public static final String LOCATION = "http://api.example:8080/engine".concat("/location");
    /**
     * This path and LOCATION_COUNT are sub-paths of LOCATION, so they share its full address as a
     * prefix.
     */
    public static final String LOCATION_RADIUS = "http://api.example:8080/engine".concat("/location/radius");
    public static final String LOCATION_COUNT = "http://api.example:8080/engine".concat("/location/count");
    //Packet
    public static final String PACKET_LICENCE = "http://api.example:8080/engine".concat("/packetLisence");
    //Packet List
    public static final String PACKET_LICENCE_LIST = "http://api.example:8080/engine".concat("/packetLisence/list");
    //Packet Licence User
    public static final String PACKET_LICENCE_USER = "http://api.example:8080/engine".concat("/packetLisence/user-");
    //Packet Order
    public static final String PACKET_ORDER = "http://api.example:8080/engine".concat("/packetOrder");
    //Promotion
    public static final String PROMOTION = "http://api.example:8080/engine".concat("/promotion-");
    //Country
    public static final String PROVINCE_LIST = "http://api.example:8080/engine".concat("/country/province/list-");
    /**
     * Ends in a hyphen, as do PROVINCE_LIST and WARD_LIST, matching the id-suffix pattern.
     */
    public static final String DISTRICT_LIST = "http://api.example:8080/engine".concat("/country/district/list-");
    public static final String WARD_LIST = "http://api.example:8080/engine".concat("/country/ward/list-");
    //Payment

    public static final String PAYMENT_CREATE = "http://api.example:8080/engine".concat("/payment/create");
    //Order
    public static final String BANK_ACCOUNT_LIST = "http://api.example:8080/engine".concat("/order/bankAccount/list");
    /**
     * The only /order path that ends in a hyphen; BANK_ACCOUNT_LIST above has no suffix.
     */
    public static final String TRANSACTION_HISTORY_LIST = "http://api.example:8080/engine".concat("/order/transactionHistory/list-");
    //Content
    public static final String CONTENT = "http://api.example:8080/engine".concat("/content-");

    //Feedback
    public static final String FEEDBACK = "http://api.example:8080/engine".concat("/feedback");

    //Version

    public static final String VERSION_ANDROID = "http://api.example:8080/engine".concat("/version-android");
}
