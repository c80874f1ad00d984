package com.obritra.Adan.beautiful;

import android.content.Context;
import android.widget.Toast;

public class Market65468 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString (R.string.Market65468_sublink);
		
		if (MarketHelper.isAmazon()){//amazon
			String appid = MarketHelper.getAmazonAppId (sublink);
			
			// An empty extracted id means no Amazon URL can be built, so only a short toast is
			// shown.
			if (appid.length()>0){			
				String url = "amzn://apps/" + appid;
				String fallbackurl = "http://www.amazon.com/gp/mas/dl/" + appid;
				MarketHelper.openUrl (context, url, fallbackurl);
				return;
			} else { //unable to determine appid
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (MarketHelper.isAlternateMarket()){
			String appid = MarketHelper.resolveMarketLink (context, sublink);
			if (appid!=null && !appid.equals("")){
				MarketHelper.openUrl (context, appid, appid);
			}
		} else { // android
			String market = "market://" + sublink;
			String fallback;
			// Only "details?" and "developer?" sublinks get the extra "apps/" segment in the web
			// fallback.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")){
				fallback = "http://play.google.com/store/apps/" + sublink;				
			} else {
				fallback = "http://play.google.com/store/" + sublink;
			}
			MarketHelper.openUrl (context, market, fallback);
		}
	} 
}
