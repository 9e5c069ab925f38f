/*
 * A background thread that refreshes broker images and names at most once per calendar day,
 * skipping the work when the stored updateTime equals today's date. For each broker key in
 * brokerInfoUrls it builds a query URL from the environment and the stored accounts. It checks the
 * URL and, on failure, switches to the matching address in brokerInfoUrls2. It then fetches JSON
 * and copies broker_image and broker_name into the shared AppConfig maps. Those maps are persisted
 * together with today's date, so later runs that day do nothing.
 */
package app.auth;

import android.content.Context;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import config.AppConfig;
import appcontext.AppContextHolder;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrokerInfoUpdater extends Thread{
    /**
     * Must be assigned before start(), because run() reads the stored update date through it; the
     * later writes use AppContextHolder's context instead.
     */
    public Context context;

    @Override
    public void run() {

        // Only the day matters, so any run later on the same day after a successful fetch finds a
        // match and does nothing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        String todayDate = dateFormat.format(now);

        // If the stored map has no updateTime entry, get returns null and equals(null) is false,
        // so a first run goes on to update.
        Map<String, String> map = AppConfig.getInstance().readMap(context,AppConfig.updateTimeKey);
        if(todayDate.equals(map.get("updateTime"))){
            //当天已经更新
        }
        else{
            // brokerUrl is taken fresh from each entry, so the query text one broker builds never
            // carries over to the next.
            for(Map.Entry<String, String> entry : AppConfig.brokerInfoUrls.entrySet()){
                String brokerKey = entry.getKey();
                String brokerUrl = entry.getValue();

                // The query is built only when brokerListUrl is empty; otherwise the configured
                // URL is fetched exactly as stored.
                if(AppConfig.isEmpty(AppConfig.getInstance().brokerListUrl)){
                    //拼%26accID=&%26siteID=
                    try {

                        //最后的url与环境也有关系
                        if(AppConfig.environment == 0){
                            brokerUrl = brokerUrl.replace("server1.example", "uat-server.example");
                            brokerUrl = brokerUrl.replace("server2.example", "uat-server.example");
                            brokerUrl += "&mode=UAT";
                        }
                        else if (AppConfig.environment == 1){
                            brokerUrl += "&mode=PROD";
                        }

                        ArrayList<String> accountList = new ArrayList<String>();
                        AccountDatabase accountDb = AppContextHolder.getAccountDb();
                        // Each entry is split on "&&": field 0 is the account number, 1 the site
                        // ID and 3 the broker key. An entry with fewer than four fields makes the
                        // indexing throw.
                        accountDb.fillAccountList(accountList);
                        for (String account : accountList) {
                            String[] accountFields = account.split("&&");
                            String accountNo = accountFields[0];
                            String siteId = accountFields[1];
                            String accountSource = accountFields[3]; //取這個 key 對應的
                            // Every matching account appends its own pair, so two matches give
                            // "...&mode=PROD&siteID=A&accID=1&siteID=B&accID=2".
                            if (brokerKey.equals(accountSource)) {
                                brokerUrl += ("&siteID=" + siteId + "&accID=" + accountNo);
                            }
                        }
                        // No answer, or another answer than 200, falls back to the second address.
                        if (!AppConfig.getInstance().checkUrl(brokerUrl)) {
                            throw new IOException(brokerUrl);
                        }
                    } catch (IOException e) {

                        // The URL from brokerInfoUrls2 with the same key replaces brokerUrl,
                        // rebuilt with the mode and account pairs but without host substitution.
                        // If no key matches, brokerUrl keeps the primary URL built above.
                        for(Map.Entry<String, String> fallbackEntry : AppConfig.brokerInfoUrls2.entrySet()){
                            String fallbackKey = fallbackEntry.getKey();
                            String fallbackUrl = fallbackEntry.getValue();

                            if(fallbackKey.equals(brokerKey)){

                                if(AppConfig.environment == 0){
                                    fallbackUrl += "&mode=UAT";
                                }
                                else if (AppConfig.environment == 1){
                                    fallbackUrl += "&mode=PROD";
                                }

                                ArrayList<String> accountList = new ArrayList<String>();
                                AccountDatabase accountDb = AppContextHolder.getAccountDb();
                                accountDb.fillAccountList(accountList);
                                for (String account : accountList) {
                                    String[] accountFields = account.split("&&");
                                    String accountNo = accountFields[0];
                                    String siteId = accountFields[1];
                                    String accountSource = accountFields[3]; //取這個 key 對應的
                                    if (brokerKey.equals(accountSource)) {
                                        fallbackUrl += ("&siteID=" + siteId + "&accID=" + accountNo);
                                    }
                                }

                                brokerUrl = fallbackUrl;
                            }
                        }
                    }
                }


                // An empty URL skips the fetch for this broker, and the loop continues with the
                // next one.
                if(!AppConfig.getInstance().isEmpty(brokerUrl)){
                    HttpURLConnection connection = null;

                    try{
                        URL url = new URL(brokerUrl);
                        try {
                            // Lifts every StrictMode check for this thread, so the blocking
                            // network calls below are not flagged.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);

                            connection = (HttpURLConnection) url.openConnection();

                            connection.setReadTimeout(5000);
                            connection.setConnectTimeout(5000);

                            // Redirects are not followed, so a 3xx answer is not HTTP_OK and its
                            // body is never read.
                            connection.setInstanceFollowRedirects(false);

                            int responseCode = connection.getResponseCode();
                            if(responseCode == HttpURLConnection.HTTP_OK){

                                InputStream inputStream = connection.getInputStream();
                                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                                String inputLine;
                                StringBuffer response = new StringBuffer();

                                // readLine strips line breaks, so the lines are joined end to end;
                                // JSON parsing does not depend on them.
                                while ((inputLine = in.readLine()) != null) {
                                    response.append(inputLine);
                                }

                                in.close();
                                inputStream.close();

                                final String result = response.toString();
                                try{

                                    //后台json数据读进AppConfig 的新 broker map
                                    AppConfig.getInstance().loadConfig(AppContextHolder.getContext()); // load for context
                                    JSONObject jsonObject = new JSONObject(result);

                                    // getString throws JSONException when either key is missing;
                                    // then neither map changes and no date is written, so the next
                                    // run tries again.
                                    String brokerImage = jsonObject.getString("broker_image");
                                    String brokerName = jsonObject.getString("broker_name");

                                    AppConfig.brokerImages.put(brokerKey,brokerImage);
                                    AppConfig.brokerNames.put(brokerKey,brokerName);

                                    // The whole maps are written, including entries for other
                                    // brokers loaded earlier.
                                    AppConfig.getInstance().writeMap(AppContextHolder.getContext(),AppConfig.brokerImagesKey,AppConfig.brokerImages);
                                    AppConfig.getInstance().writeMap(AppContextHolder.getContext(),AppConfig.brokerNamesKey,AppConfig.brokerNames);

                                    //当天更新
                                    Map<String, String> updateTime = new HashMap<String, String>();
                                    // Any single broker that succeeds records today's date, so a
                                    // broker that failed in the same run waits until the next day.
                                    updateTime.put("updateTime", todayDate);
                                    AppConfig.getInstance().writeMap(AppContextHolder.getContext(),AppConfig.updateTimeKey,updateTime);

                                } catch(JSONException e){
                                    // Failures here and below are only logged, and the loop moves
                                    // on to the next broker.
                                    e.printStackTrace();
                                }
                            }

                        } catch(IOException e){
                            e.printStackTrace();
                        } finally{
                            if(connection != null){
                                connection.disconnect();
                            }
                        }
                    } catch(MalformedURLException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
