/*
 * Holds four static unread-message counters, one per tab page, shared across the whole process.
 * Each starts at zero, and other code reads or changes them directly.
 */
package com.ixvitra.model;

import java.io.Serializable;

/**
 * 提示信息
 */

public class Notice implements Serializable {

    private static final long serialVersionUID = -7261909536575222124L;

    /**
     * tabHouseNum：房屋详情的未读信息
     * tabWaterNum：收费页面未读消息
     * tabCollectRentNum：收租页面未读消息
     * tabAddressBookNum：通讯录页面未读消息
     */
    public static int tabHouseNum = 0;
    public static int tabWaterNum = 0;
    public static int tabCollectRentNum = 0;
    public static int tabAddressBookNum = 0;

}
