/*
 * Fetches ad JSON from the app's ad-request endpoint and turns it into what the player shows or
 * plays: a JavaScript call that fills a banner div, a standalone HTML page for a pre-roll banner,
 * or audio and video media URLs. Each public getter starts a worker thread that calls getAdJson,
 * parses the reply and writes its result into a one-slot or three-slot array. It then joins that
 * thread, so the caller blocks until the request is done. getAdJson also advances the per-type
 * call counter that is sent as the ad position, so the order of getter calls changes the requests.
 * All three getters share the getAdThread field.
 */
package com.weltera.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertising {
    public String adMode = "";
    public String araRejoinPriority = "SPT";
    /**
     * adBlockwithinHour and adCallWithinBlock together form the adTypePos request parameter, sent
     * as "block|call", for example "1|3".
     */
    public int adBlockwithinHour = 1;
    /**
     * Reset to 1 whenever getAdJson is called with a different ad type than the last one, and
     * incremented otherwise.
     */
    public int adCallWithinBlock = 1;
    public int allowPrerollSkip = -1;
    public int prbDisplayFor = 10;
    public int bnrDisplayFor = 30;
    public String genre;
    public String geoDMACode;
    public String geoCTCode;
    /**
     * The ad type string of the most recent getAdJson call; each call compares against it to
     * decide whether the call counter restarts.
     */
    public String currentAdType = "";
    public String prebidRequestJsString;
    public String jsStringToRender;
    public Boolean enableServerSideAra = false;

    /**
     * Worker thread of the latest request; getBanner, getPrb and getPrvPra all use this one field,
     * so each call replaces the thread of the call before.
     */
    private Thread getAdThread;

    public String getBanner(GlobalAppClass ga) {
        Log.d("CIRRUSDEBUG", "calling getBanner()");

        // One-element array so the lambda, which may only capture effectively final locals, can
        // hand its result back to this method.
        final String[] bnrCode = new String[1];

        // Any earlier request thread is interrupted and dropped before the new one is created.
        if(this.getAdThread != null) {
            this.getAdThread.interrupt();
            this.getAdThread = null;
        }

        this.getAdThread = new Thread(() -> {
            try {
                String adJsonSrc = getAdJson(ga, "bnr");
                if(adJsonSrc != null) {
                    JSONObject adJson = new JSONObject(adJsonSrc);
                    // In SEQ mode a reply carrying playerAdvertisingMode is treated as a mode
                    // switch: "ADN" yields the sentinel "resetToADN", and any other value leaves
                    // the result null. Outside SEQ mode, or when the key is absent, the reply is
                    // read as filled assets.
                    if (adJson.has("playerAdvertisingMode") && this.adMode.equals("SEQ")) {
                        if (adJson.getString("playerAdvertisingMode").equals("ADN")) {
                            bnrCode[0] = "resetToADN";
                        }
                    } else {
                        // filledAssetCount arrives as a JSON string and is parsed as an integer.
                        if (Integer.parseInt(adJson.getString("filledAssetCount")) > 0) {
                            Log.d("CIRRUSDEBUG", "BNR found... displaying");
                            String[] adTypesArr = adJson.getString("filledAssetTypes").split(",");
                            // Each listed asset key is looked up in adCampaignAssets; when several
                            // are BNR, a later one overwrites the earlier result, so the last one
                            // wins.
                            for (String element : adTypesArr) {
                                if (adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaType").equals("BNR")) {
                                    String mediaSRC = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaSRC");
                                    String clickPixUrl = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("link");
                                    String bannerCode = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("bannerCode");
                                    // A non-empty bannerCode takes precedence over mediaSRC; when
                                    // both are empty, this asset leaves the result unchanged.
                                    if (!bannerCode.equals("")) {
                                        // The markup goes through jsLiteral because it is placed
                                        // inside a single-quoted JavaScript string passed to
                                        // jQuery's html().
                                        bnrCode[0] = "$('#adDiv').html('" + jsLiteral(bannerCode) + "')";
                                    } else if (!mediaSRC.equals("")) {
                                        // The URLs are HTML-encoded so quotes in them cannot end
                                        // the href or src attribute, and the whole snippet is then
                                        // escaped again for the JavaScript string.
                                        String bannerHtml = "<a href='" + TextUtils.htmlEncode(clickPixUrl) + "'><img src='" + TextUtils.htmlEncode(mediaSRC) + "' width='100%' height='100%'></a>";
                                        bnrCode[0] = "$('#adDiv').html('" + jsLiteral(bannerHtml) + "')";
                                    }
                                }
                            }
                        } else {
                            // With no filled assets, SEQ mode asks the caller to fall back to ADN,
                            // and other modes return null, meaning no banner.
                            if(this.adMode.equals("SEQ")) {
                                bnrCode[0] = "resetToADN";
                            } else {
                                bnrCode[0] = null;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        this.getAdThread.start();
        try {
            // join blocks the caller until the request and parse finish; if the caller is
            // interrupted while waiting, the catch logs it and null is returned.
            this.getAdThread.join();
            return bnrCode[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a full HTML page with a fixed, non-scalable viewport that shows the last BNR asset
     * as a linked image. It returns null when no BNR asset is filled or the request fails.
     */
    public String getPrb(GlobalAppClass ga) {
        Log.d("CIRRUSDEBUG", "calling getPrb()");

        final String[] prbCode = new String[1];

        if(this.getAdThread != null) {
            this.getAdThread.interrupt();
            this.getAdThread = null;
        }

        this.getAdThread = new Thread(() -> {
            try {
                String adJsonSrc = getAdJson(ga, "prb");
                if(adJsonSrc != null) {
                    JSONObject adJson = new JSONObject(adJsonSrc);
                    if (Integer.parseInt(adJson.getString("filledAssetCount")) > 0) {
                        Log.d("CIRRUSDEBUG", "PRB found... displaying");
                        String[] adTypesArr = adJson.getString("filledAssetTypes").split(",");
                        for (String element : adTypesArr) {
                            if (adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaType").equals("BNR")) {
                                String mediaSRC = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaSRC");
                                String clickPixUrl = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("link");

                                prbCode[0] = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href='" + TextUtils.htmlEncode(clickPixUrl) + "'><img src='" + TextUtils.htmlEncode(mediaSRC) + "' width='100%' height='100%'></a></body></html>";
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        this.getAdThread.start();
        try {
            this.getAdThread.join();
            return prbCode[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns three slots: index 0 holds the companion banner HTML, index 1 the audio (AUD) media
     * URL and index 2 the video (VID) media URL. Slots with no matching asset stay null. The array
     * itself is returned even when the request fails, and null is returned only if waiting is
     * interrupted.
     */
    public String[] getPrvPra(GlobalAppClass ga) {
        Log.d("CIRRUSDEBUG", "calling getPrvPra()");

        final String[] praCode = new String[3];

        if(this.getAdThread != null) {
            this.getAdThread.interrupt();
            this.getAdThread = null;
        }
        this.getAdThread = new Thread(() -> {
            try {
                // Both types are requested in one call as "prv,pra", and that combined string
                // counts as its own type for the call counter.
                String adJsonSrc = getAdJson(ga, "prv,pra");
                if(adJsonSrc != null) {
                    JSONObject adJson = new JSONObject(adJsonSrc);
                    if (Integer.parseInt(adJson.getString("filledAssetCount")) > 0) {
                        String[] adTypesArr = adJson.getString("filledAssetTypes").split(",");
                        String mediaSrc = "";
                        for (String element : adTypesArr) {
                            if (adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaType").equals("BNR")) {
                                Log.d("CIRRUSDEBUG", "PRA companion banner found... displaying");
                                mediaSrc = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaSRC");
                                praCode[0] = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href='" + TextUtils.htmlEncode(adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("link")) + "'><img src='" + TextUtils.htmlEncode(mediaSrc) + "' width='100%' height='100%'></a></body></html>";
                            } else if (adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaType").equals("AUD")) {
                                Log.d("CIRRUSDEBUG", "PRA found... playing");
                                praCode[1] = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaSRC");
                            } else if (adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaType").equals("VID")) {
                                mediaSrc = adJson.getJSONObject("adCampaignAssets").getJSONObject(element).getString("mediaSRC");
                                Log.d("CIRRUSDEBUG", "PRV found... playing: " + mediaSrc);
                                praCode[2] = mediaSrc;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Unlike the other two getters, this one catches every exception, including a
                // non-numeric count.
                e.printStackTrace();
            }
        });

        this.getAdThread.start();
        try {
            this.getAdThread.join();
            return praCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Escapes a string for use inside a single- or double-quoted JavaScript literal: backslash,
     * both quotes, CR, LF and the two Unicode line separators are escaped, and "<" becomes \x3C so
     * no "</" sequence appears in the text. For example, it's<b> becomes it\'s\x3Cb>.
     */
    private static String jsLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '<': sb.append("\\x3C"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the request URL, performs a blocking GET on the calling thread and returns the body
     * with a "\n" after each line, or null on any failure. Because it does network I/O, the
     * getters call it from their worker threads.
     */
    public String getAdJson(GlobalAppClass ga, String adType) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        // Counter example: successive calls with "bnr", "bnr" and "prb" send call numbers 1, 2 and
        // 1.
        if(!adType.equals(this.currentAdType)) {
            this.currentAdType = adType;
            this.adCallWithinBlock = 1;
        } else {
            this.adCallWithinBlock++;
        }

        // The ad mode, the position and the geo and genre values are read from ga.ads rather than
        // from this object's fields, and each value is percent-encoded with Uri.encode.
        String urlString = ga.urls.adRequest + "?stationCallSign=" + Uri.encode(ga.callSign) + "&playerAdvertisingMode=" + Uri.encode(ga.ads.adMode) +  "&ctype=" + Uri.encode(adType) + "&adTypePos=" + Uri.encode(ga.ads.adBlockwithinHour + "|" + ga.ads.adCallWithinBlock) + "&externalProvider=&geoCTCode=" + Uri.encode(ga.ads.geoCTCode) + "&geoDMACode=" + Uri.encode(ga.ads.geoDMACode) + "&sGenre=" + Uri.encode(ga.ads.genre) + "&deviceType=" + Uri.encode(ga.deviceType) + "&deviceOrientation=" + Uri.encode(ga.deviceOrientation) + "&appVer=10&playSessionID=" + Uri.encode(ga.playSessionId);
        // Banner requests add asset-type, geo-level and venue parameters, and in SEQ mode they ask
        // the server to take the mode from SEQ only.
        if(adType.equals("bnr")) {
            urlString += "&requestAssetType=M2&cGeoLocationLevel=1&dspvenue=mobile";
            if(ga.ads.adMode.equals("SEQ")) {
                urlString += "&getAdModeFromSEQonly=true";
            }
        }
        Log.d("CIRRUSDEBUG", "Ad request URL = " + urlString);

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // getInputStream throws for HTTP error statuses, so error replies fall into the catch
            // and yield null.
            InputStream stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));

            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }
            return buffer.toString();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // This runs on success and failure alike: the connection is released and the reader
            // closed, and a close failure is only logged.
            if(connection != null) {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }
}
