/*
 * Sends one GET or POST through HttpURLConnection, following the RequestExecutor steps and caching
 * the response parts in fields for getResult. createRequest opens the connection that every later
 * step uses. setTimeouts also sets the request method, so it must run before execute sends the
 * request. The status, message, headers and body are each read from the connection only when asked
 * for, then stored; getResult reports -1 or null for any part not read or whose read failed.
 * Unlike the Apache variant, initClient builds nothing and close releases nothing.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.co.weltalin.android.ads.util.Logger;
import jp.co.weltalin.android.ads.util.StringCodec;

public class UrlConnectionRequest implements RequestExecutor {
    
    /**
     * 1 selects GET and 2 selects POST; any other value is rejected in setTimeouts.
     */
    private int method = 0;
    private String url = null;
    private HashMap<String, String> headers = null;
    
    private int statusCode = -1;
    private String reasonPhrase = null;
    private HashMap<String, String> responseHeaders = null;
    private String responseBody = null;
    
    /**
     * Opened in createRequest and used by every later step; it stays null if opening it failed.
     */
    private HttpURLConnection connection = null;
    
    public UrlConnectionRequest(int method, String url, HashMap<String, String> headers) {
        
        this.method = method;
        this.url = url;
        this.headers = headers;
        
    }
    
    @Override
    public void initClient() {
        
        // No client object is needed here; the connection itself is created in createRequest.
        Logger.debug("HTTP Request with : HttpURLConnection");
        
    }
    
    @Override
    public String createRequest() {
        
        if ( url == null ) return null;
        
        // URL生成
        URL requestUrl = null;
        try {
            // Parsing first means a bad URL returns null before any connection exists.
            requestUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.error("Invalid request URL : " + url);
            Logger.error(e.toString());
            return null;
        }
        
        try {
            // The cast only narrows the type, since openConnection already picks the class from
            // the URL's scheme.
            if ( isHttps(url) ) {
                connection = (HttpsURLConnection)requestUrl.openConnection();
            } else {
                connection = (HttpURLConnection)requestUrl.openConnection();
            }
        } catch (IOException e) {
            Logger.error("Failed to create connect instance");
            // Like a malformed URL, a failed openConnection returns null, and the runner stops.
            Logger.error(e.toString());
            return null;
        }
        
        // The original string is returned, not the parsed URL, and the runner logs it.
        return url;
        
    }
    
    @Override
    public void setTimeouts() {
        
        // Request method (1: GET, 2: POST)
        try {
            // The request method is set here, not in createRequest, and this must happen before
            // connect.
            switch (method) {
            case 1:
                connection.setRequestMethod("GET");
                break;
            case 2:
                connection.setRequestMethod("POST");
                break;
            default:
                // An unknown code goes down the same ProtocolException path, so it is only logged
                // and the connection keeps its default method, GET.
                throw new ProtocolException("Invalid method");
            }
        } catch (ProtocolException e) {
            Logger.warn("Failed to init");
            Logger.warn(e.toString());
        }
        
        // Timeout
        connection.setConnectTimeout(20 * 1000);
        
    }
    
    @Override
    public void setHeaders() {
        
        // ヘッダーがなければそのまま返す
        if (headers == null) return;
        
        // ヘッダーを追加
        Iterator<Map.Entry<String, String>> itr = headers.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) itr.next();
            // setRequestProperty replaces any earlier value for the same key.
            connection.setRequestProperty(entry.getKey(), entry.getValue());
            // DEBUGログ
            if ( entry.getKey().equals("Authorization") ) {
                // As in the Apache variant, the Authorization value is logged only after passing
                // through StringCodec.encode with 15 as its second argument.
                String authorization = StringCodec.encode(entry.getValue(), AUTH_LOG_OFFSET + 8);
                Logger.debug(entry.getKey() + " : " + authorization);
            } else {
                Logger.debug(entry.getKey() + " : " + entry.getValue());
            }
        }
        
    }
    
    @Override
    public void execute() {
        
        // リクエスト送信
        try {
            // A failed connect is only logged; each of the following getters catches its own
            // IOException and returns -1 or null.
            connection.connect();
        } catch (IOException e) {
            Logger.warn("Failed to connect");
            Logger.warn(e.toString());
        }
        
    }
    
    @Override
    public int getStatusCode2() {
        
        if ( connection == null ) return -1;
        
        try {
            // The value is cached for getResult, but on failure -1 is returned while the field
            // keeps its earlier value.
            statusCode = connection.getResponseCode();
        } catch (IOException e) {
            Logger.warn("Failed to get status code");
            Logger.warn(e.toString());
            return -1;
        }
        
        return statusCode;
        
    }
    
    @Override
    public String getReasonPhrase2() {
        
        if ( connection == null ) return null;
        
        try {
            // On failure null is returned, but reasonPhrase keeps any earlier value for getResult.
            reasonPhrase = connection.getResponseMessage();
        } catch (IOException e) {
            Logger.warn("Failed to get message");
            Logger.warn(e.toString());
            return null;
        }
        
        return reasonPhrase;
        
    }
    
    @Override
    public void readHeaders() {
        
        // The map is created before the null check, so getResult reports an empty map, not null,
        // when the connection has no header fields.
        responseHeaders = new HashMap<String, String>();
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null) return;
        String value = null;
        for (String key : headers.keySet()) {
            // getHeaderField returns one value per name, the last one when a header repeats, so a
            // multi-valued header keeps only that value.
            value = connection.getHeaderField(key);
            responseHeaders.put(key, value);
        }
        
    }
    
    @Override
    public String readBody() {
        
        // BufferdReaderにData取得
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            // getInputStream throws for a status of 400 or above, so the body of such a response
            // is not read and responseBody keeps its earlier value (null on first use).
            reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so "a\nb" is stored as "ab"; the stream is
                // decoded with the platform default charset.
                sb.append(line);
            }
            responseBody = sb.toString();
        } catch (IOException e) {
            Logger.warn("Invalid Response Body");
            Logger.warn(e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.warn("Failed to close reader");
                    Logger.warn(e.toString());
                }
            }
        }
        
        return responseBody;
        
    }
    
    @Override
    public HttpResponse2 getResult() {
        HttpResponse2 result = new HttpResponse2();
        result.setStatusCode(statusCode);
        result.setMessage(reasonPhrase);
        result.setHeaders(responseHeaders);
        result.setBody(responseBody);
        return result;
    }
    
    private boolean isHttps(String hostname) {
        
        String str = hostname.substring(0, 5);
        return "https".equals(str);
        
    }
    
    /**
     * There is nothing to release here; readBody already closes the stream it read.
     */
    @Override
    public void close() {
        
    }
    
}
