/*
 * Loads a JSON config from the app's assets into a static JSONObject and exposes its keys through
 * getters, each returning 0 or "" when a key is absent. initConfig must run before any getter;
 * until then jsonObject is null and the getters would throw. Besides parsing, initConfig
 * increments a persisted launch counter and initialises the analytics SDK with the configured id,
 * so each call counts one more launch.
 */
package com.sylelin.testMobgiads.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.sylelin.testMobgiads.MobaiadsManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.json.JSONObject;

public class GameUtil {
    private static JSONObject jsonObject ;
    private static String TAG = MobaiadsManager.TAG;


    /**
     * Stays "unknown" when the config cannot be read; otherwise it takes appName, or "" when that
     * key is absent.
     */
    public static String channelId   = "unknown";

    /**
     * Ad type codes passed to showVideoAd; only TYPE_VIDEO withholds the completion event on
     * failure.
     */
    public static int TYPE_VIDEO = 1;
    public static int TYPE_INTER = 2;
    public static String initConfig(AndroidActivity activity){
        Log.d(TAG, "loadConfig: ");
        try{
            InputStream inputStream = activity.getAssets().open("valretix_config.json");
            if (inputStream != null){
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // Lines are appended without newlines, so JSONObject receives the whole file as a
                // single line.
                while (reader.ready()){
                    String line = reader.readLine();
                    stringBuilder.append(line);
                }
                reader.close();
                String info = stringBuilder.toString();
                Log.d(TAG, "initConfig: "+info);
                jsonObject = new JSONObject(info);
                channelId = jsonObject.optString("appName");
            }
        }catch (Exception e){
            e.printStackTrace();
            // A missing or unreadable config counts as an empty one, so the getters give 0 or "".
            jsonObject = new JSONObject();
        }
        if (jsonObject !=null){
            Log.d(TAG, "initConfig: now hour:---------"+TimeUtil.getNowHour());
            Log.d(TAG, "initConfig: umengId"+jsonObject.optString("umengId"));
        }
        // Runs even after a failed load, so every initConfig call counts as one launch.
        setRunNum(activity);
        UMConfigure.init(activity, GameUtil.getUMengId(), "Umeng", UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        return channelId;
    }
    public static JSONObject getJsonObject(){
        return jsonObject;
    }

    public static  int getInterLimitNum(){return jsonObject.optInt("interactionPopNum");}

    public static  int getInterInterval(){return jsonObject.optInt("interactionInterval");}
    public static  int getInterStartTime(){return jsonObject.optInt("interactionStartTime");}
    public static  int getInterRunNum(){return jsonObject.optInt("interactionRunNum");}
    public static  int getSplashRunNum(){return jsonObject.optInt("splashRunNum");}

    public static  int getBannerLimitNum(){return jsonObject.optInt("bannerPopNum");}
    public static  int getBannerInterval(){return jsonObject.optInt("bannerInterval");}
    public static  int getBannerStartTime(){return jsonObject.optInt("bannerStartTime");}
    public static  int getBannerRunNum(){return jsonObject.optInt("bannerRunNum");}
    public static  String getName(){
        return jsonObject.optString("appName");
    }
    public static  String getAppId(){
        return jsonObject.optString("appId");
    }
    public static  String getUMengId(){
        return jsonObject.optString("umengId");
    }
    public static  String getBannerId(){
        return jsonObject.optString("bannerId");
    }
    public static  String getSplashId(){
        return jsonObject.optString("splashId");
    }
    public static  String getInteractionId(){
        return jsonObject.optString("interactionId");
    }
    public static  String getVideoId(){
        return jsonObject.optString("vidioId");
    }
    public static  int getVidioRunNum(){return jsonObject.optInt("vidioRunNum");}
    public static  int getVidioStartHour(){ return jsonObject.optInt("vidioStartHour");}
    public static  int getVidioEndHour(){ return jsonObject.optInt("vidioEndHour");}
    public static  int getVidioLimitNum() { return  jsonObject.optInt("vidioPopNum");}



    /**
     * Launch count loaded once by setRunNum; it stays 0 until initConfig runs.
     */
    private static int runNum = 0;
    public static int getRunNum(){
        return runNum;
    }
    private static void setRunNum(AndroidActivity activity){
        SharedPreferences preferences = activity.getSharedPreferences("gameConf",activity.MODE_PRIVATE);
        runNum = preferences.getInt("runNum", 0);
        runNum = runNum + 1;
        // commit() writes synchronously, so the new count is stored before initConfig returns; for
        // example, a stored 4 becomes 5 both in memory and on disk.
        preferences.edit().putInt("runNum", runNum).commit();
    }
    public static String isShowTips(){
        return "h";
    }
}
