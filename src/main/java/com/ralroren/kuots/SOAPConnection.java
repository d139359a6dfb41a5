/*
 * Builds and reads the SOAP 1.1 messages for the quote server, and holds the one AsyncHttpClient
 * that requests go through. Settings made on that client, such as the user agent and cookie store,
 * stay for all later calls. setSOAP wraps a parameter map in an element named after the operation.
 * getSOAP pulls the text of the return element inside the operation's Response element.
 */
package com.ralroren.kuots;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpClient;

import java.io.StringReader;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;

/**
 * The SOAP 1.1 calls to the quote server: one client for the whole app, the request envelope of an
 * operation and the text that the server returns for it.
 */
public class SOAPConnection {
    /**
     * Static and mutable: LoginActivity replaces its cookie store and setUserAgent changes its
     * header for every user of the client.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    // 请求体：Body 中一个以操作命名的元素，每项参数一个子元素
    public static StringEntity setSOAP(Map<String, Object> map, String operation) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + operation + ">");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Only values are escaped, so keys must be valid element names. For example, user_id
            // "a<b" becomes <user_id>a&lt;b</user_id>, and a null value becomes the text null.
            xml.append("<").append(entry.getKey()).append(">")
                    .append(TextUtils.htmlEncode(String.valueOf(entry.getValue())))
                    .append("</").append(entry.getKey()).append(">");
        }
        xml.append("</").append(operation).append("></soap:Body></soap:Envelope>");
        // The charset given here matches the encoding declared in the prologue, so non-ASCII
        // values reach the server intact.
        return new StringEntity(xml.toString(), "UTF-8");
    }

    // 取出 <operationResponse><return> 中的文本
    public static String getSOAP(String answer, String operation) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives local names, so a prefixed loginResponse still
            // matches.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(answer));
            boolean inResponse = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals(operation + "Response")) {
                    inResponse = true;
                } else if (inResponse && event == XmlPullParser.START_TAG && parser.getName().equals("return")) {
                    // The first matching return wins, and nextText gives its text content.
                    return parser.nextText();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parse errors and answers without a return element both end here with an empty string.
        return "";
    }

    public static void setUserAgent(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Built from the package name and its versionName, joined by a slash.
            client.setUserAgent(context.getPackageName() + "/" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
