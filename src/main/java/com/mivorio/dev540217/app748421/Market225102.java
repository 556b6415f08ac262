package com.mivorio.dev540217.app748421;

import android.content.Context;
import android.widget.Toast;

public class Market225102 {
    public void runIntent(Context context){
        String link = context.getApplicationContext().getResources().getString(R.string.Market225102_sublink);

        if (StoreHelper.isAmazonStore()) {
            String asin = StoreHelper.toAmazonId(link);
            // An empty id means the link could not be mapped; a toast is shown instead.
            if (asin.length() > 0) {
                StoreHelper.openStore(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreHelper.isAltStore()) {
            String url = StoreHelper.findStoreId(context, link);
            // No store URL means nothing is opened and no message is shown.
            if (url != null && !url.equals("")) {
                StoreHelper.openStore(context, url, url);
            }
        } else {
            String webUrl;
            if (!link.startsWith("details?") && !link.startsWith("developer?")) {
                if (link.startsWith("dev?")) {
                    webUrl = "https://play.google.com/store/apps/" + link;
                } else {
                    webUrl = "http://play.google.com/store/" + link;
                }
            } else {
                webUrl = "http://play.google.com/store/apps/" + link;
            }

            StoreHelper.openStore(context, "market://" + link, webUrl);
        }
    }
 }
