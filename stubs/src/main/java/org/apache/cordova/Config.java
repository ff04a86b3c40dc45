// Stand-in for the modified Cordova that the app was built on (no registry serves it): reads
// res/xml/config.xml, its start page and its plug-ins.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Config {
    private static String startUrl = "index.html";
    private static final Map<String, String> plugins = new HashMap<String, String>();

    static void init(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        XmlResourceParser xml = context.getResources().getXml(id);
        String feature = null;
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("content".equals(xml.getName())) {
                    startUrl = xml.getAttributeValue(null, "src");
                } else if ("feature".equals(xml.getName())) {
                    feature = xml.getAttributeValue(null, "name");
                } else if ("param".equals(xml.getName()) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    plugins.put(feature, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("config.xml", e);
        } finally {
            xml.close();
        }
    }

    /** The content src of config.xml; a relative one is a page under the app's www assets. */
    public static String getStartUrl() {
        return startUrl.contains("://") ? startUrl : "file:///android_asset/www/" + startUrl;
    }

    static String getPluginClass(String service) {
        return plugins.get(service);
    }
}
