/*
 * Holds the server base URL, which the base.url system property can replace, together with the
 * action paths and a debug flag.
 */
package com.ixvitra.config;

/**
 * 程序的基本配置信息 Class AppConfig
 * 
 * 
 */
public class AppConfig {

	/** 项目的根目录 (系统属性 base.url 可以改写) */
	public static final String BASE_URL = System.getProperty("base.url", "http://203.0.113.10/home_city_mobile_v2/index.php");

	/**
	 * Each action path starts with a slash and is appended directly after BASE_URL, followed by a
	 * method segment and query.
	 */
	public static final String USER_ACTION = "/User";
	public static final String HOUSE_ACTION = "/House";
	public static final String RENT_ACTION = "/Rent";
	public static final String RENTER_ACTION = "/Renter";
	public static final String BUILDING_ACTION = "/Building";
	public static final String MESSAGETEMPLATE_ACTION = "/MessageTemplate";
	public static final String WATERELECTRICOTHER_ACTION = "/WaterElectricOther";
	public static final String RENTDETAIL_ACTION = "/RentDetail";

	/**
	 * A boxed Boolean, so callers compare or unbox it.
	 */
	public static final Boolean IS_DEBUG = false;
}
