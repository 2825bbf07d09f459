/*
 * Collects the app's shared literal values in one holder that is never instantiated. It holds
 * string keys and status texts, integer request and result codes, WebRTC audio constraint names,
 * fractional edges for capture boxes, ovals and crops, pose and lighting thresholds, and two
 * Android permission lists. Nothing here computes anything, and callers read the static fields
 * directly. Several constants carry the same string, and some values differ from their constant
 * names, so a key is matched by its text and not by the name that holds it.
 */
package pt.opensoft.biocid.utils;

import android.Manifest;

import pt.opensoft.biocid.R;

/**
 * Every member is static, and together with the private constructor at the end, final on the class
 * means it is neither subclassed nor instantiated.
 */
public final class Constants {

    /**
     * NULL holds the four-letter text null, not a Java null reference; it equals what
     * String.valueOf returns for a null object, and IS_NULL further down holds the same text.
     * FALSE likewise equals Boolean.toString(false).
     */
    public static final String NULL = "null";
    public static final String FALSE = "false";

    /**
     * The values are lower snake_case. SERVER_USERNAME and SERVER_PASSWORD store text that starts
     * with stun_turn rather than echoing their constant names, so search for them by that text.
     */
    public static final String STUN_SERVER = "stun_server";
    public static final String TURN_SERVER = "turn_server";
    public static final String SIGNALING_SERVER = "signaling_server";
    public static final String SERVER_USERNAME = "stun_turn_username";
    public static final String SERVER_PASSWORD = "stun_turn_server_password";

    //SharedPreference Constants
    public static final String FILE                   = "file";
    public static final String MESSAGE                = "message";

    /**
     * DATA is the only lowercase value in this group. Each EXTRA_ key repeats its constant name as
     * its value, so renaming one of those constants leaves the stored key unchanged.
     */
    public static final String DATA                   = "data";
    public static final String EXTRA_SHOW_BUTTON      = "EXTRA_SHOW_BUTTON";
    public static final String EXTRA_IS_ACTIVITY_DONE = "EXTRA_IS_ACTIVITY_DONE";
    public static final String EXTRA_IMAGE_ARRAY      = "EXTRA_IMAGE_ARRAY";
    public static final String EXTRA_IMAGE_BITMAP     = "EXTRA_IMAGE_BITMAP";
    public static final String EXTRA_SIGNATURE_BITMAP = "EXTRA_SIGNATURE_BITMAP";

    public static final String LIVENESS_TOKEN        = "livenessToken";
    public static final String LIVENESS_KEY          = "key";
    public static final String LIVENESS_PUBLIC_KEY   = "publicKey";
    public static final String LIVENESS_APP_ID       = "appId";
    public static final String LIVENESS_EXPIRY_DATE  = "expiryDate";

    /**
     * IS_AUTHENTICATED and AUTHENTICATED further down share the text authenticated, so a value
     * stored under one is read back through the other; changing either alone splits them into two
     * keys.
     */
    public static final String IS_AUTHENTICATED = "authenticated";

    public static final String USER_PHOTO_VIDEO      = "USER_PHOTO_VIDEO";
    public static final String USER_PHOTO_HORIZONTAL = "USER_PHOTO_HORIZONTAL";

    //Biometric Constants
    public static final String TOKEN              = "Token";
    public static final String CANDIDATE          = "candidate";
    public static final String LABEL              = "label";
    public static final String VALUE              = "value";
    public static final String NIC                = "nic";
    public static final String FUNCIONARIO        = "funcionario";
    public static final String DATABASE_NAME      = "biometric_database";
    public static final String CIDADAO_ID         = "cidadaoId";
    public static final String EMPLOYEE           = "Employee";
    public static final String EMPLOYEE_ID        = "employeeId";
    public static final String USERNAME           = "userName";
    /**
     * Authorization matches the standard HTTP header name. HTTP treats header names
     * case-insensitively, but a map lookup with this string does not.
     */
    public static final String AUTHORIZATION      = "Authorization";
    public static final String FINGER_PROCESS     = "FINGER_PROCESS";
    public static final String USER_DATA_JSON     = "USER_DATA_JSON";
    public static final String DOCUMENT_DATA      = "Document";
    /**
     * These error prefixes end in a colon and a space, so appended text follows after the space;
     * CMD_CLASS, CHOOSE_DOCUMENT_CLASS and SIGNATURE_PAD_CLASS below have the same form.
     */
    public static final String DOCUMENT_PREVIEW_CLASS = "Document_Prev_Error: ";
    public static final String DOCUMENT_VIEW_CLASS = "Document_View_Error: ";
    public static final String SIGNATURE_PACKAGE = "SIGNATURE_PACKAGE";
    /**
     * CMD_DOCUMENT here and CMD_DOCUMENT_SIGNED further down both hold document, so either one
     * reads the same field.
     */
    public static final String CMD_PAGE          = "page";
    public static final String CMD_COORDINATES   = "coordinates";
    public static final String CMD_COORDINATES_X = "x";
    public static final String CMD_COORDINATES_Y = "y";
    public static final String CMD_VISIBLE       = "visible";
    public static final String CMD_PIN           = "pin";
    public static final String CMD_FILENAME      = "filename";
    public static final String CMD_TOKEN         = "tokenCmd";
    public static final String CMD_ID_TOKEN      = "idToken";
    public static final String CMD_FAILED        = "failed";
    public static final String CMD_DOCUMENT      = "document";
    public static final String DOCUMENT_REQUESTER = "requester";
    public static final String FIRST_NAME        = "firstName";
    public static final String MIDDLE_NAME       = "middleName";
    public static final String LAST_NAME         = "lastName";
    public static final String BIRTHDAY          = "birthDay";
    public static final String END_DATE          = "endDate";
    public static final String SLOT              = "scheduledSlot";
    /**
     * TYPE and DOCUMENT_TYPE share type, and NAME and DOCUMENT_NAME share name. Each pair works as
     * one key only while its two strings stay equal.
     */
    public static final String TYPE              = "type";
    public static final String NAME              = "name";
    public static final String SIGNATURES        = "signatures";
    /**
     * DOCUMENT_SIGNATURE_POSITION and DOCUMENT_PAGE begin with a capital letter, unlike most keys
     * here, so lowercase position or page will not match them.
     */
    public static final String DOCUMENT_SIGNATURE_POSITION = "Position";
    public static final String DOCUMENT_SIGNATURE_FILE     = "signature_image";
    /**
     * The text id is shared by DOCUMENT_SIGNATURE_CIDADAO_ID, DOCUMENT_ID and ID, and state by
     * DOCUMENT_SIGNATURE_CIDADAO_STATE, DOCUMENT_STATE, STATE and BIOMETRIC_STATE; each group is
     * one key under several names.
     */
    public static final String DOCUMENT_SIGNATURE_CIDADAO_ID = "id";
    public static final String DOCUMENT_SIGNATURE_CIDADAO_STATE = "state";
    public static final String DOCUMENT_SIGNATURE_CIDADAO_RESPONSIBLE = "responsible";
    public static final String DOCUMENT_ID       = "id";
    public static final String DOCUMENT_NAME     = "name";
    public static final String DOCUMENT_STATE    = "state";
    public static final String DOCUMENT_PAGE     = "Page";
    /**
     * DOCUMENT_FILENAME and DOCUMENT_ORIGINAL_FILENAME are file names with a pdf extension, while
     * DOCUMENT_ORIGINAL and DOCUMENT_SIGNED below have none. All four strings differ, so each one
     * names a separate entry.
     */
    public static final String DOCUMENT_FILENAME = "document.pdf";
    public static final String DOCUMENT_ORIGINAL_FILENAME  = "document-original.pdf";
    public static final String DOCUMENT_ORIGINAL           = "document_original";
    public static final String DOCUMENT_SIGNED  = "document_signed";
    public static final String SIGNED_DOCUMENT_DATA = "Signed_Document";
    public static final String LEFT_PHOTO        = "leftFingerPhoto";
    public static final String RIGHT_PHOTO       = "rightFingerPhoto";
    public static final String SIGNATURE_PHOTO   = "signaturePhoto";
    public static final String FACE_PHOTO        = "facePhoto";

    //Generic Constants
    public static final String GET_ERROR         = "GET_ERROR";
    public static final String LIFERAY_SERVER    = "liferay_server";

    //Validation constants
    public static final String VALIDATED         = "VALIDATED";
    public static final String PHOTO_SENT        = "PHOTO_SENT";
    public static final String PHOTO_SENT_ERROR  = "PHOTO_SENT_ERROR";
    public static final String FINISHED          = "END_SUCCESS";
    public static final String LEFT_FINGER       = "LEFT_FINGER";
    public static final String RIGHT_FINGER      = "RIGHT_FINGER";
    public static final String NEEDS_FINGER      = "NEEDS_FINGER";
    public static final String HAS_FINGERPRINT   = "HAS_FINGERPRINT";
    public static final String NEEDS_PHOTO       = "NEEDS_PHOTO";
    public static final String PHOTO_VIDEO       = "PHOTO_VIDEO";
    public static final String NEEDS_SIGNATURE   = "NEEDS_SIGNATURE";
    public static final String SIGNATURE_IMAGE   = "SIGNATURE_IMAGE";
    /**
     * SKIPPED_FINGER and SKIPPED_SIGNATURE hold upper-case text, while FINGER_SKIP and
     * SIGNATURE_SKIP below hold camelCase skippedFinger and skippedSignature. The two pairs are
     * different strings and never match each other.
     */
    public static final String SKIPPED_FINGER    = "SKIPPED_FINGER";
    public static final String SKIPPED_SIGNATURE = "SKIPPED_SIGNATURE";
    public static final String RETAKE_FINGERPRINT= "RETAKE_FINGERPRINT";

    //Validation Constants
    public static final String PROGRESS_FRAG     = "progressFrag";
    public static final String FINGER_SKIP       = "skippedFinger";
    public static final String SIGNATURE_SKIP    = "skippedSignature";

    //Redirection Constants
    public static final String VIDEOCONFERENCE         = "VIDEO_CONFERENCE";

    public static final String USERID = "userId";
    public static final String ROOM = "room";
    public static final String FROM = "from";

    public static final String SDP = "sdp";
    public static final String NO_SENSOR = "no_sensor";
    public static final String SENSOR_ERROR = "errorMessage";
    public static final String SENSOR_IMAGE = "img";
    public static final String INTERNET = "internet";
    public static final String GOT_USER_MEDIA = "gotUserMedia";
    public static final String AUTHENTICATED = "authenticated";

    //Redirection constants
    public static final String GROUP = "group";


    /**
     * These settings keys are lower snake_case like STUN_SERVER above. CMD_API_DIGITAL_SIGN_URL
     * stores cmd_api_digital_signature_url, which is longer than its constant name.
     */
    public static final String CMD_ACTIVE_LOGIN = "cmd_active_login";
    public static final String CMD_ACTIVE_DIGITAL_SIGNATURE = "cmd_active_digital_signature";
    public static final String CMD_AUTH_TOKEN_URL = "cmd_auth_token_url";
    public static final String CMD_AUTH_AUTHORIZE_URL = "cmd_auth_authorize_url";
    public static final String CMD_API_DIGITAL_SIGN_URL = "cmd_api_digital_signature_url";
    public static final String CMD_AUTH_CLIENT_ID = "cmd_auth_client_id";
    public static final String CMD_AUTH_REDIRECT_URI = "cmd_auth_redirect_uri";
    public static final String BIOMETRID_AUTH_SERVER_URL = "biometrid_auth_server_url";
    public static final String BIOMETRID_AUTH_CREDENTIAL_KEY = "biometrid_auth_credential_key";
    public static final String BIOMETRID_AUTH_CREDENTIAL_SECRET = "biometrid_auth_credential_secret";
    public static final String CMD_DOCUMENT_SIGNED = "document";

    public static final String CMD_CLASS = "CMD_Error: ";

    /**
     * ACCESS_TOKEN and REFRESH_TOKEN match the OAuth 2.0 token response field names, and the
     * password and username values match the form fields of its password grant.
     */
    public static final String ACCESS_TOKEN    = "access_token";
    public static final String REFRESH_TOKEN   = "refresh_token";
    public static final String TOKEN_NO_CAPS   = "token";
    public static final String OAUTH_LOGIN_PASSWORD  = "password";
    public static final String OAUTH_LOGIN_USERNAME  = "username";
    /**
     * Bearer is the OAuth 2.0 token scheme word; an Authorization header value is this word, one
     * space, then the access token.
     */
    public static final String BEARER                = "Bearer";

    /**
     * APPROVAL and WAITNG_APPROVAL further down hold the same text, so either one matches that
     * status.
     */
    public static final String APPROVAL = "WAITING_FOR_APPROVAL";

    public static final String API_KEY = "api_key";
    public static final String API_BASE = "api_base";

    //PIN ACTIVITY CODE
    public static final int MAXIMUM_PIN_SIZE = 8;
    public static final int MINIMUM_PIN_SIZE = 4;

    //APPLICATION LEVEL FLAG
    public static final int LOCAL_USER_ID                   = 0;
    public static final int PIN_ACTIVITY_CODE               = 100;
    public static final int SEND_DATA_ACTIVITY_CODE         = 101;
    public static final int AUTHENTICATE_CODE               = 102;
    public static final int SIGNATURE_VIDEO                 = 103;
    public static final int LEFT_FINGER_VIDEO               = 104;
    public static final int RIGHT_FINGER_VIDEO              = 105;
    public static final int VIDEO_USER_PHOTO                = 106;
    public static final int AUTHENTICATION_QUEUE            = 107;
    public static final int NORMAL_VC                       = 108;
    public static final int MAIN_MENU_ACTIVITY              = 109;
    public static final int MESSAGING_CODE                  = 110;
    public static final int APP_AUTH_CODE                   = 111;
    public static final int POLYGON_AUTH_CODE               = 112;
    public static final int INSERT_NIC_CODE                 = 113;
    public static final int VALIDATE_PHOTO_CODE             = 114;
    public static final int CMD_AUTH_CODE                   = 115;
    public static final int PIN_ACTIVITY_CODE_CMD           = 116;
    public static final int REQUEST_UPDATE_APP_CODE         = 117;
    public static final int PERMISSIONS                     = 118;
    public static final int GO_TO_VC                        = 81;
    public static final int RESULT_NO_NIC                   = 80;

    /**
     * At 60, RESULT_OK_NOT_AUTHENTICATED sits outside both the 100 to 118 run and the 80 to 81
     * pair.
     */
    public static final int RESULT_OK_NOT_AUTHENTICATED = 60;


    public static final String MOBILE = "Mobile";
    public static final String NORMAL = "Normal";

    public static final String PHONE = "phone";
    public static final String ID = "id";

    //DIGITAL SIGNATURE CONSTANTS
    public static final int MANUAL_DIGITAL_SIGNATURE               = 300;
    public static final int CHAVE_MOVEL_DIGITAL                    = 301;
    public static final int DOCUMENT_PREVIEW                       = 302;
    public static final int IMPRESSAO_DIGITAL                      = 303;

    //Requisição CNI FLUXO
    public static final int REQUEST_CODE_PERMISSIONS                = 10;
    public static final int UNKNOWN_ERROR                       = 3;
    public static final int CUT_ERROR                           = 2;
    public static final int IMAGE_ERROR                         = 1;

    public static final String REQUEST_CODE = "REQUEST_CODE";

    public static final String PHONE_TOKEN = "phoneToken";

    public static final String CHOOSE_DOCUMENT_CLASS = "Choose_Document_Error: ";


    /**
     * Required app permissions
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.INTERNET,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * This list holds two of the seven permissions in REQUIRED_PERMISSIONS, camera and audio
     * recording, so a grant of the full list also covers it. Final fixes only the array
     * references; assigning an element would change it for every reader, so treat the contents as
     * fixed.
     */
    public static final String[] REQUIRED_VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    //CONNECTION ERROR
    public static final String CONNECTION_ERROR = "connect_error";
    public static final String REJECTED = "REJECTED";

    //H264 codec
    public static final String H264_ENABLE = "WebRTC-H264HighProfile/Enabled/";
    /**
     * The two goog-prefixed strings are WebRTC audio constraint keys, and volume, channelCount,
     * sampleRate, sampleSize and latency are the names of standard audio track constraints; only
     * the names are kept here.
     */
    public static final String VOLUME_CONSTRAINT = "volume";
    public static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    public static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    public static final String CHANNEL_COUNT_CONSTRAINT = "channelCount";
    public static final String SAMPLE_RATE_CONSTRAINT = "sampleRate";
    public static final String SAMPLE_SIZE_CONSTRAINT = "sampleSize";
    public static final String LATENCY_CONSTRAINT = "latency";

    //confirmation message
    public static final String CONFIRMATION_ACT = "confirmationActivity";
    public static final String CONFIRMATION_MESSAGE = "Confirmation_Message";

    //signature message
    public static final String SIGNATURE_PAD_CLASS = "Signature_Pad_Error: ";


    public static final String STATE = "state";
    public static final String RECT_WIDTH = "rectWidth";
    public static final String RECT_HEIGHT = "rectHeight";
    public static final String BIOMETRIC_STATE = "state";

    public static final String DOCUMENT_STATE_DESCRIPTION ="stateDescription";
    public static final String DOCUMENT_TYPE ="type";

    public static final String ATTEMPT_NUM = "attemptNumber";

    public static final String SCHEDULED_DATE = "scheduledDate";
    public static final String DOCUMENT_UPDATE_DATE = "updatedAt";


    /**
     * Box edges are fractions between 0 and 1, with each left below its right and each top below
     * its bottom. The horizontal set differs from the other only in top (0.35 against 0.25) and
     * right (0.91 against 0.83); left 0.17 and bottom 0.675 are shared.
     */
    public static final float BOX_TOP_HORIZONTAL = 0.35f;
    public static final float BOX_LEFT_HORIZONTAL = 0.17f;
    public static final float BOX_RIGHT_HORIZONTAL = 0.91f;
    public static final float BOX_BOTTOM_HORIZONTAL = 0.675f;
    public static final float BOX_TOP = 0.25f;
    public static final float BOX_LEFT = 0.17f;
    public static final float BOX_RIGHT = 0.83f;
    public static final float BOX_BOTTOM = 0.675f;

    private static final float OVAL_DIFFERENCE = 0.0025f;
    /**
     * Each oval edge sits 0.0025 inside its box edge: top 0.35 + 0.0025 = 0.3525, right 0.91 -
     * 0.0025 = 0.9075, bottom 0.675 - 0.0025 = 0.6725. The values are literals, so moving a box
     * edge means updating the matching oval edge by hand.
     */
    public static final float OVAL_TOP_HORIZONTAL = 0.3525f;
    public static final float OVAL_LEFT_HORIZONTAL = 0.1725f;
    public static final float OVAL_RIGHT_HORIZONTAL = 0.9075f;
    public static final float OVAL_BOTTOM_HORIZONTAL = 0.6725f;
    public static final float OVAL_TOP = 0.2525f;
    public static final float OVAL_LEFT = 0.1725f;
    public static final float OVAL_RIGHT = 0.8275f;
    public static final float OVAL_BOTTOM = 0.6725f;

    private static final float CROP_DIFFERENCE = 0.05f;
    /**
     * Each crop edge is its box edge pushed outward by 0.05: top 0.35 - 0.05, left 0.17 - 0.05,
     * right 0.91 + 0.05, bottom 0.675 + 0.05. Long tails such as 0.29999998 and 0.120000005 are
     * the float results of those sums, so recompute in float when a box edge changes.
     */
    public static final float CROP_TOP_HORIZONTAL = 0.29999998f;
    public static final float CROP_LEFT_HORIZONTAL = 0.120000005f;
    public static final float CROP_RIGHT_HORIZONTAL = 0.96000004f;
    public static final float CROP_BOTTOM_HORIZONTAL = 0.725f;
    public static final float CROP_TOP = 0.2f;
    public static final float CROP_LEFT = 0.120000005f;
    public static final float CROP_RIGHT = 0.88f;
    public static final float CROP_BOTTOM = 0.725f;

    public static final float LOWER_PITCH_THRESHOLD = -1.4f;
    public static final float UPPER_PITCH_THRESHOLD = -1.6f;

    /**
     * These two bound a band of width 20 centred on zero; they stay centred only while they are
     * equal in size and opposite in sign.
     */
    public static final float LOWER_EULER_Y_THRESHOLD = -10.0f;
    public static final float UPPER_EULER_Y_THRESHOLD = 10.0f;

    public static final float EYES_CLOSED_THRESHOLD = 0.5f;
    public static final float SMILING_THRESHOLD = 0.5f;

    /**
     * LIGHTING_ERROR_MESSAGE is the fixed English text paired with this threshold. As a literal
     * rather than a string resource, it does not follow the device language.
     */
    public static final int LIGHTING_THRESHOLD = 80;
    public static final String LIGHTING_ERROR_MESSAGE = "Picture is too dark";

    public static final int DIVIDER_ONE = R.id.divider1;
    public static final int DIVIDER_TWO = R.id.divider2;

    public static final int SIGNATURE_OPTIONS = R.id.signature_options;
    public static final int PICTURE_OPTIONS = R.id.photo_options;
    public static final int FINGER_OPTIONS = R.id.finger_options;


    public static final String PENDING = "PENDING";
    /**
     * ID_AUTH_FRONT and ID_AUTH_BACK hold ID_DOCUMENT_FRONT and ID_DOCUMENT_BACK, while FRONT_DOC
     * and BACK_DOC below hold DOC_FRONT and DOC_BACK; the pairs are different strings.
     */
    public static final String ID_AUTH_FRONT = "ID_DOCUMENT_FRONT";
    public static final String ID_AUTH_BACK = "ID_DOCUMENT_BACK";
    public static final String SIGNATURE_INDEX = "signatureIndex";
    public static final String SIGNATURE_IDS = "signatureIds";

    public static final int REQUEST_CODE_AUTHENTICATION_CANCELED = 500;

    public static final String FACE_AUTH = "FaceAuth";
    public static final String WAITNG_APPROVAL = "WAITING_FOR_APPROVAL";
    public static final String IS_NULL = "null";

    /**
     * This is the fixed prefix of a base64 PDF data URI. It has no regex metacharacters, so it
     * matches the same text whether it is used as a pattern or as plain text.
     */
    public static final String BASE64_REGEX = "data:application/pdf;base64,";

    public static final String AWAITING = "AWAITING";

    /**
     * PROGRESS holds IN_PROCESS, a word not found in its own name.
     */
    public static final String PROGRESS = "IN_PROCESS";

    public static final String SCHEDULED = "SCHEDULED";

    public static final String SEND_TOKEN = "SEND_TOKEN";
    public static final String FRONT_DOC = "DOC_FRONT";
    public static final String BACK_DOC = "DOC_BACK";
    public static final String SEND_PHONE = "SEND_PHONE";
    /**
     * CANCELED (upper case, one L) and CANCELLED below (Cancelled, two Ls) are different strings,
     * as is EXPIRED's mixed-case Expired beside the upper-case statuses; match the exact spelling
     * and case.
     */
    public static final String CANCELED = "CANCELED";

    public static final String AUTH = "Authentication";
    public static final String PLUGIN_HANGUP = "PluginHangup";
    public static final String MOBILE_HANGUP = "MobileHangup";
    public static final int AUTH_HANGUP = 510;


    public static final String EXIT = "exit";

    public static final String SIGNED_BY_USER = "signedByUser";
    public static final String PENDING_SIGNATURE = "pendingSignature";

    public static final String TIPO_DOC = "tipoDocumento";
    /**
     * This value and AUTENTICACAO_BIOMETRICA contain non-ASCII letters. They keep the intended
     * characters only if javac reads this file in the encoding it was saved in, and equals
     * compares code units, so accents built from combining marks will not match.
     */
    public static final String CNI = "Requisição CNI";
    /**
     * The path has no leading slash, so the base it is appended to needs to end in one.
     */
    public static final String AUTH_URL = "group/portal-consular/marcacoes?p_p_id=marcacoesportlet_WAR_marcacao&p_p_lifecycle=0&_marcacoesportlet_WAR_marcacao_isAuthRequest=true&isVc=true&isAuth=true";

    public static final String PENDING_SIGNATURE_COUNT = "pendingSignaturesCount";

    public static final String CANCELLED = "Cancelled";
    public static final String EXPIRED = "Expired";

    public static final String AUTENTICACAO_BIOMETRICA = "Autenticação Biométrica";
    public static final String VC_ID = "vcId";

    public static final String SHOULD_SHOW_SCHEDULE_VC_BTN = "should_show_schedule_vc_button";

    /**
     * WAITING_FOR_SCHEDULING is the status code, and WAITING_FOR_SCHEDULING_TEXT is the fixed
     * Portuguese text kept beside it rather than taken from resources.
     */
    public static final String WAITING_FOR_SCHEDULING = "WAITING_FOR_SCHEDULING";
    public static final String WAITING_FOR_SCHEDULING_TEXT = "A aguardar marcação";
    /**
     * The string ends with an empty pedidoId query parameter, so an id appended directly becomes
     * its value, and PEDIDO_ID below carries the same parameter name. An id containing characters
     * such as an ampersand or a space needs URL-encoding first, or it would break the query.
     */
    public static final String MARCACAO_URL = "group/portal-consular/marcacoes?p_p_id=marcacoesportlet_WAR_marcacao&p_p_lifecycle=0&pedidoId=";
    public static final String PEDIDO_ID = "pedidoId";
    public static final String TIPO_PEDIDO = "tipoPedido";

    public static final String WAITING_VALIDATION = "Waiting for validation";
    public static final String RESPONSIBLES = "responsibles";

    public static final String STATUS = "status";
    public static final String UNVERIFIED = "Unverified";

    public static final String PROCESS_ID = "processId";

    public static final String MISSING_FILES = "Missing files";

    /**
     * The colour is in #AARRGGBB form: alpha A6, which is 166 of 255 or about 65 percent opaque,
     * over black.
     */
    public static final String OVERLAY_COLOR = "#A6000000";

    public static final int LAYOUT_ALPHA = 150;
    public static final double ONBOARDING_WIDTH = 0.9;
    public static final double ONBOARDING_HEIGHT = 0.8;

    public static final String SIGNATURE_CIDADAO_RESPONSIBLE = "signatureResponsible";
    public static final String TEST = "test";
    public static final String IS_HORIZONTAL = "isHorizontal";
    /**
     * The camelCase needs*_JSON keys differ from the upper-case NEEDS_FINGER, NEEDS_PHOTO and
     * NEEDS_SIGNATURE above, and NEEDS_FINGERPRINT_JSON spells out fingerprint where NEEDS_FINGER
     * does not.
     */
    public static final String NEEDS_FINGERPRINT_JSON = "needsFingerprint";
    public static final String NEEDS_PHOTO_JSON = "needsPhoto";
    public static final String NEEDS_SIGNATURE_JSON = "needsSignature";

    public static final String SKIP_OTP = "skipOTP";

    private Constants() {
    }
}
