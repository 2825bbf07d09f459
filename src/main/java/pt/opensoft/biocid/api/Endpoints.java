/*
 * Holds relative API paths that callers append to the api_base property, as the refresh request in
 * RefreshTokenRetryPolicy does. A path ending in "/" is followed by an id or segment, and a path
 * ending in "=" is followed by the query value. Slot paths fix the type parameter, so the caller
 * supplies only the day.
 */
package pt.opensoft.biocid.api;

public class Endpoints {

    private Endpoints() {}

    /**
     * The document id is appended after the trailing slash.
     */
    public static final String DOCUMENTGET = "digital-signature/document/";

    public static final String DSDOCUMENT = "digital-signature/document-sign";
    public static final String DOCUMENT_SAVE_RESPONSIBLE_SIGNATURE = "digital-signature/responsible/sign/";

    public static final String AMA_SIGN = "digital-signature/ama-sign";

    public static final String USERS = "users/";
    public static final String USER_PHOTO = "users/photo/";
    public static final String USER_UPDATE_NIC = "users/update-nic/";
    public static final String USER_TOKEN = "users/token/";
    public static final String USER_PHONE = "users/phone/";
    public static final String USER_AUTH = "users/auth/";

    public static final String USER_CMD_LOGIN = "users/login/cmd";
    public static final String USER_LOGIN_TOKEN = "users/login/";
    /**
     * Used only by RefreshTokenRetryPolicy, which posts the stored refresh token here and reads
     * "access_token" from the reply.
     */
    public static final String USER_LOGIN_REFRESH_TOKEN = "users/refresh-token/";

    /**
     * Ends inside a query string, so the user id is appended directly with no extra separator.
     */
    public static final String CHECK_ROLE = "users/check-role?userId=";

    public static final String VIDEOCONFERENCE_ADD = "video-conference/add-vc/";
    public static final String VIDEOCONFERENCE_UPDATE = "video-conference/update/";
    public static final String VIDEOCONFERENCE_GET_PENDING_AUTHS = "video-conference/pending-auth?userId=";
    /**
     * "Normal" and "AuthClient" pick two slot kinds from one path; the date string follows "day=".
     */
    public static final String VIDEOCONFERENCE_GET_SLOTS = "video-conference/slots?type=Normal&day=";
    public static final String VIDEOCONFERENCE_GET_SLOT_AUTH = "video-conference/slots?type=AuthClient&day=";
    public static final String VIDEOCONFERENCE_GET = "video-conference";
    public static final String VC_PHOTO_UPLOAD = "video-conference/photo-upload/";
    public static final String SIGNALING_TOKEN = "video-conference/signaling-token?userId=";
    public static final String GET_AUTH = "video-conference/get-auth?userId=";

    public static final String FIND_DOCUMENTS_BY_USER = "digital-signature/user-documents?userId=";
    public static final String BIOMETRIC_DATA = "biometric-data/";
    public static final String BIOMETRIC_VALIDATION = "biometric-data/validate/";
    public static final String BIOMETRIC_PHOTOS = "biometric-data/photos/";
    public static final String BIOMETRIC_USER = "biometric-data/user/";

    public static final String LIVENESS_CONFIG = "liveness/config";
}
