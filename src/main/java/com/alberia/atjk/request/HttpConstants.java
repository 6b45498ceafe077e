package com.alberia.atjk.request;

/**
 * 服务器地址。基地址取自系统属性 atjk.server，默认指向本机。
 */
public class HttpConstants {

    /**
     * Compared with the "ret" field inside a response body, not with the HTTP status, which
     * OkHttpManager checks on its own.
     */
    public static final int serverRequestOK = 200;

    /**
     * The property must be set before any code first touches this class.
     */
    public static final String BASE_URL = System.getProperty("atjk.server", "http://127.0.0.1:8086");

    public static final String SEND_MSG_URL = BASE_URL + "/api/sms/send";
    public static final String PHONE_REGIST_URL = BASE_URL + "/api/user/register";
    public static final String LOGIN_URL = BASE_URL + "/api/user/login";
    public static final String PWD_RESET_URL = BASE_URL + "/api/user/resetPwd";
    public static final String SELF_DESTROYING_URL = BASE_URL + "/api/user/destroy";
    public static final String USER_EDIT_URL = BASE_URL + "/api/user/edit";
    public static final String UPLOAD_URL = BASE_URL + "/api/file/upload";
    public static final String AUTHOR_LIST_URL = BASE_URL + "/api/author/list";
    public static final String AUTHOR_ADD_URL = BASE_URL + "/api/author/add";
    public static final String AUTHOR_CANCEL_URL = BASE_URL + "/api/author/cancel";
    public static final String SPORT_ADD_URL = BASE_URL + "/api/sport/add";
    public static final String SPORT_UPDATE_URL = BASE_URL + "/api/sport/update";
    public static final String UPLOAD_MAP_URL = BASE_URL + "/api/sport/map";
    public static final String UPLOAD_HR_URL = BASE_URL + "/api/sport/hr";
}
