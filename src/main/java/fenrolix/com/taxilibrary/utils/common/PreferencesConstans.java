/*
 * Holds key names and a few int codes as constants, grouped into nested interfaces by area: user,
 * driver, bus passenger, driver settings, travel, wallet, messages, collected points and sharing.
 * Nothing here reads or writes any store. Callers pass these names to whatever store they use, so
 * two constants with equal text name the same entry.
 */
package fenrolix.com.taxilibrary.utils.common;

import fenrolix.com.taxilibrary.DeviceInfo;

/**
 * Every field of an interface is implicitly public static final, and each nested interface is
 * implicitly static. Callers read them as PreferencesConstans.DriverPreference.UID without an
 * instance, and implementing the interface brings the top-level names into scope.
 */
public interface PreferencesConstans {
    String DRIVERINFO = "driverinfo";
    String CARINFO_TAXI = "carinfo_taxi";
    String CARINFO_SPECIAL = "carinfo_special";
    String SERVICE_TYPE_LIST = "SERVICE_TYPE_LIST";

    String ACCESS_HOST = "ACCESS_HOST";

    String APP_UPDATE = "APP_UPDATE";

    //最近输入记录
    String BUS_TICKET_SEARCH_CITY_LIST_HISTORY = "BUS_TICKET_SEARCH_CITY_LIST_HISTORY";
    String BUS_TICKET_SELECT_CITY_HISTORY = "BUS_TICKET_SELECT_CITY_HISTORY";

    /**
     * Key texts differ across groups even where simple names repeat. For example, PHONE is myphone
     * here, driver_phone in DriverPreference and bus_passenger_phone in BusPassengerPreference, so
     * equal names in different groups don't share an entry.
     */
    interface UserPreferencea {
        String SESSION_ID = "session_id";

        String USER_INFO = "userPreferencea_user_info";

        String USER_ISLOGIN = "user_islogin";
        String USER_ISKEEP = "user_iskeep";
        String PHONE = "myphone";
        String DATA_NODE_ID = "userpreferencea_datanodeid";
        String MQTT_CLIENT_ID = "userpreferencea_mqtt_client_id";
        String TOKEN = "userpreferencea_token";
        String NICKNAME = "NICKNAME";
        String USER_HOME = "user_home";
        String USER_COMPANY = "user_company";
        String USER_HISTORY = "user_history";
        String USER_OFFLINEMAP = "user_offlinemap";

        String BIRTH = "BIRTH";
        String COUNTRY = "COUNTRY";
        String IMGLING = "IMGLING";
        String INDUSTER = "Induster";
        String SEX = "SEX";
        String TYPE = "TYPE_USER";
        String PLATFORM = "PLATFORM";
        String EMAIL = "email";
    }

    interface Remind {
        /**
         * The key text begins with the DeviceInfo.phone value, giving each phone its own entry.
         * The concatenation happens once, when this constant is initialized, so a later change to
         * that field does not change the key.
         */
        String ADVANCEREMINDTIME = DeviceInfo.phone + "ADVANCEREMINDTIME";
    }

    interface DriverPreference {
        String UID = "driver_uid";
        String PHONE = "driver_phone";
        String ORDER_STATE = "driver_order_state";
        String SERVICETYPE = "driver_servicetype";
        String CARTYPE = "driver_cartype";

        String DRIVER_CAR_CATEGORY = "driverCarCategory";

        /**
         * Codes are numbered 1 to 6 following the trip from idle to waiting for payment, and 0 is
         * not used.
         */
        int ORDER_STATE_IDLE = 1; //空闲
        int ORDER_STATE_WORK = 2;//工作中
        int ORDER_STATE_GETORDER = 3;//接到订单
        int ORDER_STATE_ONROAD = 4;//行程中
        int ORDER_STATE_COMPLETE = 5;//完成服务
        int ORDER_STATE_WAITPAY = 6;//等待用户付款
    }

    interface BusPassengerPreference {
        String TOKEN = "bus_passenger_token";
        String PHONE = "bus_passenger_phone";
        String UID = "bus_passenger_uid";
        String COMPANY_CATEGORY = "bus_passenger_company_category";
        String COMPANY_ID = "bus_passenger_company_id";
    }

    interface DriverSetting {
        String DEFAULT_MAP = "driver_setting_default_map";
        String VOICE = "driver_setting_voice";
        String REAL_TIME_TRAFFIC = "driver_setting_real_time_traffic";
        String SHOW_UNMAP = "isShowMap";
        String ONLINE_TIME = "onLineTime";
        String LAST_SEND_TIME = "lastSendTime";
    }

    interface Travel {
        /**
         * These three names share the text travel_orderentity, so storing under any one of them
         * replaces what the other two read.
         */
        String ONGOING_JOURNEY_ENTITY = "travel_orderentity";
        String ORDER_ENTITY = "travel_orderentity";
        String PASSENGER_ENIITY = "travel_orderentity";
        String DRIVER_ENTITY = "travel_driverentity";
        String ORDERID = "travel_orderid";
        String START_TIME = "travel_starttime";
    }

    interface PassengerWallet {
        String VOUCHER_COUPOINID = "PassengerWallet_voucher_coupoinid";
        String PAY_PARAMS = "PassengerWallet_pay_params";
        String BALANCE = "PassengerWallet_wallet_balance";
    }

    interface Messages {
        String MESSAGES = "MESSAGES";
    }

    interface BusPassenger {
        interface RemindService {
            String SUBSCRIBELINE = "BUSPASSENGER_REMIND_SUBSCRIBELINE";
            String UNSUBSCRIBELINE = "BUSPASSENGER_REMIND_UNSUBSCRIBELINE";
            String BUS_DOWN_REMINDBEAN = "BUSPASSENGER_REMIND_BUS_DOWN_REMINDBEAN";

            String BUS_UP_REMINDBEAN = "BUSPASSENGER_REMIND_BUS_UP_REMINDBEAN";
            String REMIND_DOWNSTATION = "BUSPASSENGER_REMIND_REMIND_DOWNSTATION";
            String CANCEL_REMINDDOWNSTATION = "BUSPASSENGER_REMIND_CANCEL_REMINDDOWNSTATION";
            String CHANGE_REMINDTIME = "BUSPASSENGER_REMIND_CHANGE_REMINDTIME";
            String SUBSCRIBELINES = "BUSPASSENGER_REMIND_SUBSCRIBELINES";
            String REMOVE = "BUSPASSENGER_REMIND_REMOVE";
        }

        /**
         * Inside BusPassenger, this nested Remind hides the top-level Remind. Code there that
         * needs ADVANCEREMINDTIME must write PreferencesConstans.Remind.
         */
        interface Remind {
            String UPREMIND = "REMIND_UP";
            String DOWNREMIND = "REMIND_DOWN";
        }
    }


    interface Collect {
        String STORE_POI = "STORE_POI";
        String HOSPITAL_POI = "HOSPITAL_POI";
        String NEWS_POI = "NEWS_POI";
    }

    interface Share {
        String OPEN_ID = "OPEN_ID";
    }
}
