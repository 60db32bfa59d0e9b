/*
 * Defines the intent action strings and intent extra keys for SIP service events: call state,
 * registration, voicemail waiting, audio and video media, SIP INFO, presence, remote video offers
 * and service initialization. The class holds only compile-time string constants, so senders and
 * receivers that use these names share one set of actions and keys.
 */
package unique.packagename.service;

public class SipServiceCallbacks {

    /** sip accounts messages */
    public static final String INTENT_SIP_ACCOUNTS_MSG = "ringo.rcs.com.SIP_ACOUNTS_MSG";

	public static final String INTENT_CALLSTATE_CHANGED = "ringo.rcs.com.CALLSTATE_CHANGED";
	public static final String INTENT_REGSTATE_CHANGED = "ringo.rcs.com.REGSTATE_CHANGED"; //registration changes
	public static final String INTENT_MWI = "ringo.rcs.com.MWI"; //Message Waiting Indication
	public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "ringo.rcs.com.MEDIASTATE_CHANGED";
	public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "ringo.rcs.com.VIDEOMODE_CHANGED";
	public static final String INTENT_SIP_INFO_MSG = "ringo.rcs.com.SIP_INFO_MSG";
	public static final String INTENT_SIP_PRESENCE = "ringo.rcs.com.SIP_PRESENCE";
	public static final String INTENT_SIP_PRESENCE_NOTIFY = "ringo.rcs.com.SIP_PRESENCE_NOTIFY";
	public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "ringo.rcs.com.SIP_PRESENCE_SUBSCRIPTION_REQUEST";
	public static final String INTENT_REMOTE_VIDEO_OFFER = "ringo.rcs.com.INTENT_REMOTE_VIDEO_OFFER";

	/**
	 * Service startup has two separate actions, one for a first initialization and one for a
	 * service already initialized.
	 */
	public static final String INTENT_SERVICE_ALREADY_INITED = "ringo.rcs.com.SERVICE_ALREADY_INITED";
	public static final String INTENT_SERVICE_INITED = "ringo.rcs.com.SERVICE_INITED";

	/**
	 * Each extra key's value is the same text as its constant name.
	 */
	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
	public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";
	public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";


	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";

	public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";
	public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";
	public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";
	public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";

}
