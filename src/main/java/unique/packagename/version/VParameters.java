package unique.packagename.version;

/**
 * Provisioning and client parameters are all stored here
 * Also, sip identifiers /http authorisation credentials are stored here
 */

public class VParameters {

	// If you have separate server for call-through over VoIP/PSTN.
	// Must set CALL_THROUGH_ENABLE to true to enable
	public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.callthrough.example/access_ani.xml";
	/**
	 * Like every primitive and String constant in this class, this value is copied into each class
	 * that reads it when that class is compiled, so changing it means rebuilding those classes as
	 * well, not only this one.
	 */
	public static final boolean CALL_THROUGH_ENABLE         = false;

	// Application name used by the provisioning provider
	public static final String PROVISIONING_PROVIDER         = "p1";
	// Name of the application as configured on the provisioning global server
	public static final String RESELLER_DIALER_NAME          = "vippie";
	// Url of the provisioning global server
	public static final String PROVISIONING_SERVER           = "https://provisioning.example";

	// Storefront/license verification. Set GOOGLE_IAP_ENABLED to true to enable
	public static final boolean GOOGLE_IAP_ENABLED         = false;
	public static final boolean DISABLE_FREE_CALLS         = false;
	public static final boolean DISABLE_FREE_MSG         = false;

	// Billing platform default parameters
	// Billing web server url
	public static final String VIPPIE_WEB_SERVER             = "https://portal.provider.example/emcd/";
	// Http authorisation credentials in "user:password" form
	public static final String VIPPIE_AUTHORISATION          = "YOUR_USER:YOUR_PASSWORD";
	// Integration type
	public static final int REGISTRATION_TYPE            = 3;
	// Push sender id
	public static final String PUSH_C2DM_GOOGLE_ACCOUNT     = "YOUR_SENDER_ID";
	// Whether payments tab is enabled or not
	public static final boolean WEB_PAYMENTS_ENABLED         = true;
	// Get credit link, link to website . Usually our website
	public static final String ACCOUNT_BONUS_GET_MORE       = "http://www.provider.example";
	// The long prefix which will be added to all regular numbers ( calling side ). If the prefix is "a" then the call will be "a1234567"
	public static final String PREFIX_ONNET                  = "";
	// The prefix to dial to assign the call as international call. If set to "int" the calling number will be "int1405333777"
	public static final String PREFIX_OFFNET                 = "int";

    public static final boolean LOGIN_ONLY						= true;
	public static final boolean ADMOB_ENABLED					= false;
	public static final boolean CRASHLYTICS_ENABLED          = true;

	// Online shop
	public static final String ONLINE_SHOP_URL               = "";

	// QRCode
	public static final String QR_LOGIN_SERVER 			= "";
	public static final boolean CHECK_NUMBER_FOR_VIPPIE       = false;
	public static final String PLAN_INFO_TERMS_URI           = "http://www.provider.example"; //fee terms tab on Plan Info
	public static final String PLAN_TERMS_URI                = "http://www.provider.example"; //ToS fee plan section
	public static final boolean TELL_FRIENDS_ENABLED          = true;//Tell a friend on hamburger feature

	// Intro
	public static final boolean INTRO_ENABLED          = false;
	public static final boolean WEB_INTRO          = true;
	public static final String INTRO_PAGE1          = "http://www.provider.example";
	public static final String INTRO_PAGE2          = "http://www.provider.example";
	public static final String INTRO_PAGE3          = "http://www.provider.example";
	public static final String INTRO_OFFER_LINK          = "http://www.provider.example";
	public static final String INTRO_RATES_LINK          = "http://www.provider.example";

	// Paid Dids
	public static final boolean DIDS_ENABLED         = true;
	// Other & Links
	public static final String DIALER_PRIVACY                =	"http://www.provider.example/privacy.html";
	public static final String DIALER_EULA                   =	"http://www.provider.example/eula.html";

	//dialer web
	public static final String DIALER_WEBISTE                =	"http://www.provider.example";
	public static final String DIALER_GET_VIPPIE             =	"http://www.provider.example";
	public static final boolean GOOGLE_ANALYTICS_ENABLED     =  true;

	// Facebook api key
	public static final String FACEBOOK_APP_ID                   = "";
	//Facebook share links
	public static final String FACEBOOK_LINK_TO_APP                   = "";
	public static final String FACEBOOK_LINK_TO_ICON                  = "";

	//group chat
	public static final String GROUP_CHAT_ENABLED                =	"";
	public static final boolean  PLANS_ENABLED               = true;

	// top up tab
	public static final boolean  MOBILE_TOP_UP_ENABLED       = false;

	// is custom login version
	public static final boolean  IS_CUSTOM_TOPUP_LOGIN       = false;
	public static final boolean BONUS_ENABLED   = false;
	

	// SIP port
	public static final int SIP_PORT                         = 5060;
	// Favorites
	public static final boolean FAVORITES_ENABLED            = true;
	public static final boolean TRANSFER_ENABLED             = true;
	/**
	 * This URL and the two below share the same host and VUP path, but each is a separate literal,
	 * so moving the portal means editing all three; none is derived from another.
	 */
	public static final String TRANSFER_URL                  = "https://portal.provider.example/VUP/webapi.rpc";

	/**
	 * The query string is part of the constant, so anything appended to this URL has to start with
	 * "&" rather than "?".
	 */
	public static final String RECHARGE_URL                  = "https://portal.provider.example/VUP/topup?l=login&ct=currency";
	public static final String LOGIN_FORGOT_PASSWORD_LINK    = "https://portal.provider.example/VUP/forgot-password";

	// Feedback message
	public static final boolean SHOW_FEEDBACK_MSG                = false;
	public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR       = 5;
	public static final int SHOW_FEEDBACK_MSG_ON_DAY          = 2;

	public static final String SUPPORT_EMAIL                 = "support@provider.example";
	/**
	 * 3478 is the standard STUN/TURN port, as 5060 above is the standard SIP port; the two are set
	 * independently, so moving SIP to another port leaves TURN on 3478.
	 */
	public static final int TURN_PORT                        = 3478;

	// Referral and help links
	public static final String REFER_URL = "";
	public static final String HELP_LINK_FAQ  = "http://www.provider.example/faq.html";
	public static final String HELP_LINK_FACEBOOK = "";
	public static final String HELP_LINK_TWITTER  = "";

}
