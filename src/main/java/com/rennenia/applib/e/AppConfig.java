/*
 * Holds one shared configuration, read mostly from host-app resources looked up by name and partly
 * from the app data store. The instance keeps the application context, may start country detection
 * when built, and fixes the store type from which marker resources exist. Ad unit choice combines
 * stored providers, the detected country and a resource default. The promoted-app fallback rotates
 * through three parallel resource arrays using an index kept in preferences. Missing resources are
 * logged and replaced by empty strings, placeholders, null arrays or zero ids.
 */
package com.rennenia.applib.e;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.AppDataStore;
import com.rennenia.applib.a4u.HttpJsonClient;
import com.rennenia.applib.d.AdInfo;

import org.json.JSONObject;

public class AppConfig  {

    /**
     * Set once by getInstance; later calls return it whatever context they pass.
     */
    private static AppConfig instance = null;
    private Context context;
    /**
     * Volatile because the background country lookup writes it while other threads read it.
     */
    private volatile String countryCode;

    /**
     * Unit ids from stored providers are accepted only as ca-app-pub- followed by 16 digits, a
     * slash and 10 digits; all others are skipped.
     */
    private final String admobPattern = "ca\\-app\\-pub\\-\\d{16}\\/\\d{10}";
    private final String admobBannerKey = "applib_admob_unit_id";
    private final String  interstitialKey= "applib_interstitial_id";
    private final String  googlePlayLinkKey= "applib_google_play_link";
    private final String  developerEmailKey= "applib_developer_email";
    private final String  samsungAppsLinkKey= "applib_samsung_apps_link";
    private final String  appStoreLinkKey= "applib_appstore_link";
    private final String  winPhoneLinkKey= "applib_winphone_link";
    private final String  appMarketLinkKey= "applib_app_market_link";
    private final String  appRsaKey= "applib_app_rsa";
    private final String  adblockKey= "applib_app_adblock";
    private final String  premiumKey= "applib_app_premium";
    private final String  premiumPromoKey= "applib_app_premium_promo";
    private final String  isSamsungAppKey= "applib_is_samsung_app";
    private final String  samsungAdblockGroupIdKey= "applib_samsung_adblock_group_id";
    private final String  samsungAdblockItemIdKey= "applib_samsung_adblock_item_id";
    private final String  isAmazonAppKey= "applib_is_amazon_app";
    private final String  app4uNamesKey= "applib_app4u_names";
    private final String  app4uDescsKey= "applib_app4u_descs";
    private final String  app4uLinksKey= "applib_app4u_links";
    private final String  app4uIconsKey= "applib_app4u_icons";
    private final String frontApp4uIdsKey = "applib_frontapp4u_ids";
    private final String frontApp4uLinksKey = "applib_frontapp4u_links";
    private final String frontApp4uImgsKey = "applib_frontapp4u_imgs";
    /**
     * Preference key for the rotation index; changing the string would stop indices already saved
     * from being read.
     */
    private final String adRotatorIndexKey = "ad_rotatror_index";

    private boolean enabled = true;
    // 0 - Google Play, 1 - Samsung Apps, 2 - Amazon
    private byte storeType = -1;

    private AppConfig(Context c){
        super();
        context=c;
        // When detection is disabled, countryCode stays null, and the VM preference in ad unit
        // selection never applies.
        if(AppLibUtils.isCountryDetectionEnabled(c)){
            detectCountry();
        }
        detectStoreType();
    }

    public static AppConfig getInstance(Context c){
        AppConfig newInstance;
        if(instance!=null){
            newInstance=instance;
        }
        else{
            // Stores the application context rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance= newInstance= new AppConfig(c.getApplicationContext());
        }

        return newInstance;
    }

    /**
     * Unlike getStringValue, a missing string yields the given placeholder instead of an empty
     * string; both log the key.
     */
    private String getStringResource(String name, String description, String placeholder){
        String result = null;
        try{
            result = context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        }catch(Resources.NotFoundException e){
            logMissingString(name, description);
            result = placeholder;
        }
        return result;
    }

    public static void logError(String msg) {
        Log.e("AppLib Config Loader", "AppLib Error: " + msg);
    }

    public static void logMissingString(String key, String description) {
        logError(description + " not found. Please add <string name=\""+ key + "\">YOUR VALUE<string> into \"applib.xml\" in your resources or override method");
    }

    public static void logWarning(String msg){
        Log.w("AppLib Config Loader", "AppLib Warning: " + msg);
    }

    public static void logMissingArray(String key, String description) {
        logError(description + " not found. Please add <string-array name=\""+ key + "\"><item>YOUR VALUE</item><string> into \"applib.xml\" in your resources or override method");
    }

    public static void logMissingDrawable(String key, String description) {
        logError(description + " not found. Please add drawable named \""+ key + "\" into your resources or override method");
    }

    private int getDrawableId(String resource, String description) {
        int id = 0;
        try{
            // Yields 0 when no drawable has that name.
            id = context.getResources().getIdentifier(resource, "drawable", context.getPackageName());
        } catch (Resources.NotFoundException e){
            logMissingDrawable(resource, description);
        }
        return id;
    }

    private String getStringValue(String name, String description){
        String result = "";
        try{
            result = context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        }catch(Resources.NotFoundException e){
            logMissingString(name, description);
        }
        return result;
    }


    /**
     * Returns null when the array resource cannot be loaded, so callers must check for null.
     */
    private String[] getStringArray(String name, String description) {
        String[] result = null;
        try{
            int id = context.getResources().getIdentifier(name, "array", context.getPackageName());
            result = context.getResources().getStringArray(id);
        }catch(Resources.NotFoundException e){
            logMissingArray(name, description);
        }

        return result;
    }

    /**
     * Order matters: an app that has both marker resources is treated as store type 1.
     */
    private void detectStoreType() {
        if(isSamsungApp()){
            storeType = 1;
        }else if(isAmazonApp()){
            storeType = 2;
        }else{
            storeType = 0;
        }
    }

    public byte getStoreType() {
        return storeType;
    }

    /**
     * Returns the next configured promoted app in rotation. It returns null when the id, link or
     * image array is missing, when their lengths differ, or when they are empty. Example: with
     * three entries and stored index 3, the index wraps to 0, entry 0 is used and 1 is stored.
     */
    public AdInfo getFrontApp4uAd(Context ctx){
        AdInfo ai = null;

        String []ids = getStringArray(frontApp4uIdsKey, "IDs for FrontApps4You");
        String []links = getStringArray(frontApp4uLinksKey, "Links for FrontApps4You");
        String []images = getStringArray(frontApp4uImgsKey, "Icons for FrontApps4You");

        if( links != null && images != null && ids != null && links.length == images.length && links.length == ids.length && links.length != 0){

            SharedPreferences prefs = AppLibUtils.getPreferences(ctx);
            int current = prefs.getInt(adRotatorIndexKey, 0);

            // The stored index is wrapped on read, which also covers arrays that have shrunk since
            // the index was saved.
            if( current >= links.length) current = 0;

            int imgId = getDrawableId(images[current],"Icon "+images[current]+" from FrontApps4You config");

            // decodeResource returns null for id 0 or an undecodable image; the ad is still built
            // with a null icon after a warning.
            Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), imgId);
            if(b == null){
                logWarning("Failed to load Icon "+ images[current] +" from FrontApps4You config");
            }

            // Stores current+1 without wrapping; the next call wraps it.
            AppLibUtils.getPreferences(ctx).edit().putInt(adRotatorIndexKey, current+1).commit();
            ai = new AdInfo(ids[current],links[current], b);
        } else {
            logWarning("WRONG FrontApps4You Config");
        }

        return ai;
    }

    public String getAppLabel(){
        int appLabelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a literal string, read from nonLocalizedLabel.
        String applicationName = appLabelRes == 0 ? context.getApplicationInfo().nonLocalizedLabel.toString()
                : context.getString(appLabelRes);
        return applicationName;
    }

    /**
     * Picks the banner source. For a country code containing pl, it returns the first stored
     * provider named VM; otherwise it returns the first AM provider whose unit id matches the
     * pattern. Any exception, or no match, gives an AM banner built from the resource id, with
     * 10000 as its last value.
     */
    public AdProvider getAdmobBannerUnit(){
        try {
            AdProvider[] providers = AppDataStore.getAdProviders(context);
            if (providers != null) {
                // Lower-casing lets both a network code such as pl and a lookup result such as PL
                // match.
                if (countryCode != null && countryCode.toLowerCase().contains("pl")){
                    for (AdProvider provider: providers) {
                        if (provider.provider.equals("VM")){
                            return provider;
                        }
                    }
                }
                for (AdProvider provider: providers) {
                    if(provider.provider.equals("AM")){
                        if(provider.pubId.matches(admobPattern)){
                            return provider;
                        }
                    }
                }
            }
        }catch(Exception e){
            //just let continue and load defaults
        }

        AdProvider defaultProvider = new AdProvider("AM", "BA", getStringValue(admobBannerKey, "Admob banner Id"), 10000L);
        return defaultProvider;
    }

    /**
     * Makes the same selection as getAdmobBannerUnit over the interstitial providers, with IN
     * instead of BA in the default.
     */
    public AdProvider getInterstitialUnit(){
        try {
            AdProvider[] providers = AppDataStore.getInterstitialProviders(context);
            if (providers != null) {

                if (countryCode != null && countryCode.toLowerCase().contains("pl")){
                    for (AdProvider provider: providers) {
                        if (provider.provider.equals("VM")){
                            return provider;
                        }
                    }
                }
                for (AdProvider provider: providers) {
                    if(provider.provider.equals("AM")){
                        if(provider.pubId.matches(admobPattern)){
                            return provider;
                        }
                    }
                }
            }
        }catch(Exception e){
            //just let continue and load defaults
        }
        AdProvider defaultProvider = new AdProvider("AM", "IN", getStringValue(interstitialKey, "Admob banner Id"), 10000L);
        return defaultProvider;
    }

    /**
     * A missing link resource comes back as nolink rather than as an empty string.
     */
    public String getGooglePlayLink(){
        return getStringResource(googlePlayLinkKey, "Google Play link", "nolink");
    }

    public String getDeveloperEmail(){
        return getStringResource(developerEmailKey, "Developer email", "help@mail.example");
    }

    public String getSamsungAppsLink(){
        return getStringResource(samsungAppsLinkKey,  "Samsung Apps link", "nolink");
    }

    public String getAppStoreLink(){
        return getStringResource(appStoreLinkKey,  "AppStore link", "nolink");
    }

    public String getWinPhoneLink(){
        return getStringResource(winPhoneLinkKey, "Windows Phone link", "nolink");
    }

    public String getAppMarketLink() {
        return getStringValue(appMarketLinkKey, "Market link");
    }

    /**
     * Only store type 0 builds a store details link from the package name; the other store types
     * share a fixed string resource.
     */
    public String getShareLink(){
        return storeType == 0 ?
                ("https://market.android.com/details?id=" + context.getPackageName()) :
                context.getString(R.string.default_google_plus_link);
    }

    public String getSamsungAdblockGroupId(){
        return getStringValue(samsungAdblockGroupIdKey, "Samsung IAP Adblock group ID");
    }

    public String getSamsungAdblockItemId(){
        return getStringValue(samsungAdblockItemIdKey, "Samsung IAP Adblock item ID");
    }

    public String getStoreName(){
        // Store types 1 and 2 each pick their own label; 0 and any other value use the default
        // market label.
        return context.getString(storeType == 1 ? R.string.samsung_exa_apps : storeType == 2 ? R.string.other_amazon_apps : R.string.applib_exa_marketlink);
    }

    public int getBannerResId(){
        return storeType == 1 ? R.drawable.samsung_exa : storeType == 2 ? R.drawable.amazon_exa_banner : R.drawable.banner;
    }

    public BillingProvider getBillingConfig(){
        return new BillingResources();
    }

    public App4UProvider getApp4uConfig(){
        return new App4UResources();
    }

    /**
     * Only the presence of the named string resource matters; its value is never read.
     */
    public boolean isSamsungApp(){
        return context.getResources().getIdentifier(isSamsungAppKey, "string", context.getPackageName()) != 0;
    }

    public boolean isAmazonApp(){
        return context.getResources().getIdentifier(isAmazonAppKey, "string", context.getPackageName()) != 0;
    }
    /**
     * Looks up the country only while the code is unknown or shorter than two characters. The
     * network country ISO is used when available. Otherwise EN is returned at once and a
     * background lookup may replace it later, so callers can see EN first and a real code
     * afterwards.
     */
    public String detectCountry(){
        if( countryCode == null || countryCode.length() <2 ){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String temp = "";
            if (telephonyManager != null){
                temp = telephonyManager.getNetworkCountryIso();
            }
            if(temp == null || temp.length() < 2){
                // fall back to "EN" until the online lookup finishes
                countryCode = "EN";
                new CountryLookupTask().execute();
            } else {
                countryCode=temp;
            }
        }
        return countryCode;
    }
    /**
     * Runs the network request off the main thread and writes the enclosing instance's countryCode
     * field directly.
     */
    private class  CountryLookupTask extends AsyncTask<Void, Void, Void>{
        protected Void lookupCountry(Void... params){
            try {
                HttpJsonClient client = new HttpJsonClient();
                // Expects a JSON object that has a countryCode field.
                JSONObject json = client.fetchJson("http://ip-api.com/json");
                String tempCountry = json.getString("countryCode");
                // A code shorter than two characters is ignored, which keeps EN; any network or
                // parse failure is swallowed with the same effect.
                if(tempCountry != null && tempCountry.length() >1){
                    countryCode = tempCountry;
                }
            } catch (Exception e) {
                //just ignore
            }
            return null;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            return lookupCountry(voids);
        }
    }

    /**
     * Loads every array once at construction from the enclosing config's resources; the getters
     * return those same arrays.
     */
    private class App4UResources implements App4UProvider{

        private String []names;
        private String []descriptions;
        private String []links;
        private int []iconIds;

        public App4UResources(){

            names = getStringArray(app4uNamesKey, "App4You Apps Names");
            descriptions = getStringArray(app4uDescsKey, "App4You Apps Descriptions");
            links = getStringArray(app4uLinksKey, "App4You Apps Links");

            String[] icons = getStringArray(app4uIconsKey, "App4You Apps Icons files names");

            // With no icon array, iconIds stays null; otherwise each icon name maps to its
            // drawable id, or 0 if the name is unknown.
            if(icons != null) {
                iconIds = new int[icons.length];
                for (int i = 0; i < iconIds.length; i++) {
                    iconIds[i] = getDrawableId(icons[i], "Apps4You App icon drawables");
                }
            }

        }

        @Override
        public String[] getNames() {
            return names;
        }

        @Override
        public String[] getDescriptions() {
            return descriptions;
        }

        @Override
        public String[] getLinks() {
            return links;
        }

        @Override
        public int[] getIconIds() {
            return iconIds;
        }
    }

    private class BillingResources implements BillingProvider {

        private String publicKey = "";
        private String adblockId = "";
        private String premiumId = "";
        private String premiumPromoId;

        /**
         * Each value is an empty string when its resource is missing.
         */
        public BillingResources(){
            publicKey = getStringValue(appRsaKey, "App Public Key for Billing");
            adblockId = getStringValue(adblockKey, "Adblock id for Billing");
            premiumId = getStringValue(premiumKey, "Premium id for Billing");
            premiumPromoId = getStringValue(premiumPromoKey, "Premium Promo id for Billing");
        }

        @Override
        public String getPublicKey() {
            return publicKey;
        }

        @Override
        public String getAdblockId() {
            return adblockId;
        }

        @Override
        public String getPremiumId() {
            return premiumId;
        }

        @Override
        public String getPremiumPromoId() {
            return premiumPromoId;
        }
    }

}
