/*
 * Supplies configuration strings such as service URLs, keys and identifiers, each read from an
 * Android string resource. Every getter except getNewsQuizParseId sends the resource text through
 * Crypto.decrypt by way of get. The dynamic URL getters also fill each "%@" placeholder in turn
 * with their arguments. All calls need BlinkApplication.get() to return a live application, since
 * each value is read from its resources on every call.
 */
package com.nortedor.api;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.crypto.Crypto;

public class ApiConstants {

    public static String getUrlS3Image()                {return get(R.string.url_s3_image);}
    public static String getUrlS3Profile()              {return get(R.string.url_s3_profile);}
    public static String getUrlProfileImageSave()       {return get(R.string.url_profile_image_save);}
    public static String getUrlS3NewsQuiz()             {return get(R.string.url_s3_news_quiz);}

    public static String getUrlFirebase()               {return get(R.string.url_firebase);}
    public static String getFirebaseGoogleAppId()       {return get(R.string.firabase_google_app_id);}
    public static String getFirebaseGcmSenderId()       {return get(R.string.firebase_gcm_sender_id);}
    public static String getFirebaseApiKey()            {return get(R.string.firebase_api_key);}
    public static String getFirebaseClientId()          {return get(R.string.firebase_client_id);}
    public static String getFirebaseStorageBucket()     {return get(R.string.firebase_storage_bucket);}

	// Parse
	public static String getUrlParseServer() 	        {return get(R.string.url_parse_server);}
	public static String getParseAppKey()		        {return get(R.string.parse_app_key);}
    public static String getParsePrivateKey()           {return get(R.string.parse_private_key);}
    // Stored unencrypted
    public static String getNewsQuizParseId()           {return BlinkApplication.get().getString(R.string.news_quiz_parse_id);}

    // 3rd Party
    public static String getIpApiUrl()                  {return get(R.string.geolocate_url);}
    public static String getUnixTimestampUrl()          {return get(R.string.unix_timestamp_url);}

    // Dynamic
    public static String getConcertVideoAdUrl(String videoId)                               {return iosReplace(get(R.string.featured_video_url), videoId);}
    public static String getFeaturedVideoUrl(String videoId)                                {return iosReplace(get(R.string.featured_video_url), videoId);}
    /**
     * The arguments fill the "%@" slots in the order city, date, ticketId, whatever order the
     * slots appear in the decrypted template.
     */
    public static String getBuyTicketUrl(String city, String date, String ticketId)         {return iosReplace(get(R.string.buy_ticket_url), city, date, ticketId);}
    public static String getRulesUrl()                                                      {return get(R.string.rules_url);}
    public static String getEventRulesUrl(String parseId)                                   {return iosReplace(get(R.string.event_rules_url), parseId);}
    public static String getTermsAndPrivacyUrl()                                            {return get(R.string.terms_and_privacy_url);}
    public static String getLegalUrl()                                                      {return get(R.string.legal_url);}
    public static String getOneLinkUrl()                                                    {return get(R.string.one_link_url);}
    public static String getTeamUpUrl()                                                     {return get(R.string.teamp_up_url);}

    // Getty
    public static String getGettyApiKey()       {return get(R.string.getty_api_key);}
    public static String getGettyApiSecret()    {return get(R.string.getty_api_secret);}

    // Helpers
    private static String iosReplace(String format, String... params) {
        // A call with no extra arguments returns the template untouched, including any "%@" it
        // still contains.
        if (params == null || params.length == 0) return format;
        // Each argument replaces only the leftmost remaining "%@", so "a/%@/b/%@" with ("x", "y")
        // becomes "a/x/b/y". Arguments beyond the available slots change nothing, and slots left
        // over stay as "%@". Because replaceFirst reads its replacement as a regex replacement
        // string, a "$" or "\" inside an argument is treated specially rather than copied.
        for (String param: params) format = format.replaceFirst("%@", param);
        return format;
    }
    private static String get(int resource) {
        // The stored resource text is ciphertext, so every value passes through Crypto.decrypt
        // before callers see it, and this happens again on each call.
        return Crypto.decrypt(BlinkApplication.get().getString(resource));
    }
	
}
