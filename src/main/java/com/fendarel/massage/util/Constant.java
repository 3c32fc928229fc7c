package com.fendarel.massage.util;

/**
 * Shared string constants: Chinese labels used as fragment flags for the device, data, smart
 * thermometer, "my" and personal-center screens. It also holds the WeChat app ID and secret and
 * the QQ app ID and key used for those integrations.
 */
public class Constant {

    public static final String FRAGMENT_FLAG_DEVICE = "设备";//设备
    public static final String FRAGMENT_FLAG_DATA = "数据";//数据
    public static final String FRAGMENT_FLAG_INTELIGENT_THERMOMETER = "智能体温计";//智能体温计
    public static final String FRAGMENT_FLAG_MY = "我的";//我的
    public static final String FRAGMENT_FLAG_PERSON_CENTER = "个人中心";//个人中心

    /**
     * 微信APP_ID
     */
    public static final String WE_CHAT_APP_ID = "YOUR_WE_CHAT_APP_ID";
    public static final String WE_CHAT_APP_SECRET = "YOUR_WE_CHAT_APP_SECRET";
    /**
     * QQ APP_KEY
     */
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

}
