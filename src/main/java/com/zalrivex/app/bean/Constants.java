/*
 * Gathers the numeric request codes used for permission prompts and activity results, and the
 * string function ids that say which app action a JavaScript call asks for. The permission codes
 * sit in the 200s and the activity result codes start at 1000. The function ids are decimal
 * strings grouped by range: low numbers for login, navigation and dialogs, the 50s to 70s for
 * device, popup and payment features, the 100s for GPS listening and the 200s for IM. Most fields
 * are not final, so any code can reassign them at runtime.
 */
package com.zalrivex.app.bean;

public class Constants {

    // 权限请求码
    public static final int REQUEST_BAIDU_LOCATION_CODE = 201; // 定位权限
    public static final int REQUEST_GPS_CODE = 202; // GPS权限
    public static final int REQUEST_CAMMER_CODE = 203; // 摄像头权限
    public static final int REQUEST_CALLPHONE_CODE = 204; // 拨打电话权限
    public static final int REQUEST_WRITE_SDCARD_CODE = 205;
    public static final int REQUEST_CONTACTS_CODE = 207; // 读取联系人权限
    // 百度消息相关
    public static String IntentString_BaiduYunPushMessage = "BaiduYunPush";

    /**
     * Uses 206, the gap between the storage and contacts codes, so the seven request codes 201 to
     * 207 all stay distinct.
     */
    public static final int REQUEST_START_BAIDU_TUISONG_DODE = 206;

    /**
     * Not final and starts at 0, so its value depends on whatever assigns it at runtime.
     */
    public static int AppType = 0;

    // js回调app类型
    public static String FunId_login = "1";
    public static String FunId_sign_out = "2";
    public static String FunId_back_main = "3";
    public static String FunId_app_share = "21";
    public static String FunId_error_refresh = "31";
    public static String FunId_alert_dialog = "35";
    public static String FunId_show_toast = "36";
    public static String FunId_switch_target = "37";
    public static String FunId_UploadImage = "51";
    public static String FunId_GetLocation = "53";
    public static String FunId_PopupWithType = "54";
    public static String FunId_GetDeviceInfo = "55";
    public static String FunId_HandleWithPush = "56";
    public static String FunId_HandleWithPdf = "57";
    public static String FunId_HandleWithPhone = "58";
    public static String FunId_HandleWithCodeScan = "59";


    public static String FunId_ClosePopupWindow = "62";

    public static String FunId_payment_bestpay = "64";
    public static String FunId_get_version_info = "65";
    public static String FunId_get_version_update = "66";
    public static String FunId_get_login_user_info = "67";
    public static String FunId_payment_alipay = "68";
    public static String FunId_payment_wechatpay = "69";
    public static String FunId_open_video_player = "70";
    public static String FunId_open_other_app = "71";
    public static String FunId_get_WIFI_OR_GPRS = "72";

    public static String FunId_open_landscape = "78";
    public static String FunId_StartGpsListen = "101";
    public static String FunId_StopGpsListen = "102";

    /**
     * The IM ids are the strings "201" to "205". They have a different type from the int
     * permission codes with the same digits, so the two sets never meet in one comparison.
     */
    public static String FunId_IM_login = "201";
    public static String FunId_IM_sign_out = "202";
    public static String FunId_IM_chat_home = "203";
    public static String FunId_IM_chat_buddy = "204";
    public static String FunId_IM_chat_buddy_msg = "205";

    // 为bestpay跳转回app定义的特殊返回码
    public static int REQUEST_BESTPAY_BACK = 1000;

    /**
     * The camera, gallery, crop and preview codes follow the bestpay code at 1000, so each of the
     * codes from 1000 to 1004 is different.
     */
    public static int REQUEST_ASK_CAMERA = 1001;

    public static int REQUEST_ASK_GALLERY = 1002;

    public static int REQUEST_ASK_CROP = 1003;

    public static int REQUEST_ASK_IMAGEPREVIEW = 1004;

    /**
     * Popup request codes take 1100, 1101 and 1106, which keeps them apart from the image codes in
     * the 1000s and the scan code at 1200.
     */
    public static int REQUEST_POPUP_TYPE_WITHHEADER = 1100;

    public static int REQUEST_POPUP_TYPE_NOHEADER = 1101;

    public static int REQUEST_POPUP_PDF_TYPE_1 = 1106;

    public static String EXTRA_PDFFILENAME = "extra_pdfFildName";

    /**
     * Both start empty and are not final, so they hold a usable value only after code assigns one.
     */
    public static String BESTPAY_SUCCESS_URL = "";
    public static String BESTPAY_FAIL_URL = "";

    public static int REQUEST_SCANCODE = 1200;
}
