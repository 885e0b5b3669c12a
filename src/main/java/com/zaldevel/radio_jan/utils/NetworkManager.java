/*
 * Fetches an XML properties document on a background AsyncTask and passes the parsed
 * RadioJanProperties to a listener. getProperties cancels any task still running, builds a new one
 * and runs it with the address read from string resources. doInBackground parses the XML off the
 * main thread and onPostExecute hands the result back. Any exception is printed and the listener
 * receives null instead.
 */
package com.zaldevel.radio_jan.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldevel.radio_jan.R;
import com.zaldevel.radio_jan.widgets.listeners.OnPropertiesReadyListener;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NetworkManager {
    private OnPropertiesReadyListener listener;
    private Context mContext = null;

    /**
     * Keeps only the latest task, so the next getProperties call can cancel it.
     */
    private AsyncTask<String, Void, RadioJanProperties> getPropertiesAsyncTask = null;
    public NetworkManager(Context context, OnPropertiesReadyListener listener){
        mContext = context;
        this.listener = listener;
    }

    public void getProperties(){
        if(getPropertiesAsyncTask != null){
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so only the newest
            // request reaches the listener.
            getPropertiesAsyncTask.cancel(true);
        }
        getPropertiesAsyncTask = new AsyncTask<String, Void, RadioJanProperties>() {
            @Override
            protected RadioJanProperties doInBackground(String... strings) {
                String link = strings[0];
                // Stays null if parseXML throws, so the listener gets null rather than a partly
                // filled object.
                RadioJanProperties prop = null;
                try {
                    prop = parseXML(link);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return prop;
            }

            @Override
            protected void onPostExecute(RadioJanProperties radioJanProperties) {
                super.onPostExecute(radioJanProperties);
                // Runs on the main thread, so the listener can update the UI directly.
                listener.onPropertiesReadFinished(radioJanProperties);
            }
        };
        getPropertiesAsyncTask.execute(mContext.getResources().getString(R.string.url_radio_jan_props));
    }

    private RadioJanProperties parseXML(String url) throws ParserConfigurationException, SAXException, IOException {
        RadioJanProperties properties = new RadioJanProperties();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports it, so remote XML cannot pull in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document document = db.parse(url);
        // Only the direct children of the document's first child node, expected to be the root
        // element, are scanned. Deeper nesting is ignored.
        NodeList nodeList = document.getChildNodes().item(0).getChildNodes();
        for(int i = 0, size = nodeList.getLength(); i < size; i++){
            Node node = nodeList.item(i);
            // Names must match exactly. Unknown elements are skipped and fields without an element
            // keep their empty default. If an element repeats, the last one wins.
            if("url".equals(node.getNodeName())){
                System.out.println(node.getTextContent());
                properties.url = node.getTextContent();
            }
            if("port".equals(node.getNodeName())){
                properties.port = node.getTextContent();
            }
            if("android_sharing_text".equals(node.getNodeName())){
                properties.shareText = node.getTextContent();
            }
            if("android_sharing_text_with_track".equals(node.getNodeName())){
                properties.shareTextWithTrack = node.getTextContent();
            }
            if("frequency".equals(node.getNodeName())){
                properties.freq = node.getTextContent();
            }
        }
        return properties;
    }
}
