/*
 * Sends one GET or POST through Apache's DefaultHttpClient, following the RequestExecutor steps
 * and keeping the request, the response and the values taken from it in instance fields.
 * initClient must run first, because setTimeouts, execute and close use the client it builds.
 * createRequest must run before setHeaders and execute, which use the request it builds. Each
 * response getter or reader copies one part of the response into a field, and getResult bundles
 * those fields, so any part not read first comes back as -1 or null. If execute fails, the
 * response stays null, and each reader then returns nothing.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.weltalin.android.ads.util.Logger;
import jp.co.weltalin.android.ads.util.StringCodec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheHttpRequest implements RequestExecutor {
    
    /**
     * Request method code: 1 builds a GET and 2 builds a POST; any other value leaves no request
     * built.
     */
    private int method = 0;
    private String url = null;
    private HashMap<String, String> headers = null;
    
    /**
     * Filled only by getStatusCode2, so it stays -1 if that is never called or there is no
     * response.
     */
    private int statusCode = -1;
    private String reasonPhrase = null;
    private HashMap<String, String> responseHeaders = null;
    private String responseBody = null;
    
    private DefaultHttpClient client = null;
    private HttpUriRequest request = null;
    private HttpResponse response = null;
    
    public ApacheHttpRequest(int method, String url, HashMap<String, String> headers) {
        
        this.method = method;
        this.url = url;
        this.headers = headers;
        
    }
    
    @Override
    public void initClient() {
     
        Logger.debug("HTTP Request with : DefaultHttpClient");
        
        client = new DefaultHttpClient();
        
    }
    
    @Override
    public String createRequest() {
        
        // A null URL returns null, which tells the runner to stop before any other step.
        if ( url == null ) return null;
        
        // 1: GET, 2: POST
        switch (method) {
        case 1:
            request = new HttpGet(url);
            break;
        case 2:
            request = new HttpPost(url);
            break;
        }
        
        // The URL is returned even when method matched neither case, so the caller goes on, and
        // execute later finds the null request and logs the failure.
        return url;
        
    }
    
    @Override
    public void setTimeouts() {
        
        HttpParams httpParams = client.getParams();
        
        //  timeoutを設定
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        // Both the connect timeout and the socket read timeout are 20 * 1000 = 20000 ms; they are
        // set on the client parameters, so this must run before execute.
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        
    }
    
    @Override
    public void setHeaders() {
        
        // ヘッダーがなければそのまま返す
        if (headers == null) return;
        
        // ヘッダーを追加
        Iterator<Map.Entry<String, String>> itr = headers.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) itr.next();
            // setHeader replaces any header of the same name already on the request.
            request.setHeader(entry.getKey(), entry.getValue());
            // DEBUGログ
            if ( entry.getKey().equals("Authorization") ) {
                // The Authorization value is logged only after it passes through
                // StringCodec.encode with 7 + 8 = 15 as its second argument; other headers are
                // logged as given.
                String authorization = StringCodec.encode(entry.getValue(), AUTH_LOG_OFFSET + 8);
                Logger.debug(entry.getKey() + " : " + authorization);
            } else {
                Logger.debug(entry.getKey() + " : " + entry.getValue());
            }
        }
        
    }
    
    @Override
    public void execute() {
        // リクエストを送信
        try {
            // Reached when createRequest saw a method other than 1 or 2; the exception is caught
            // below in the same way as a network failure.
            if (request == null) {
                throw new IOException("Request method is null");
            }
            if (request instanceof HttpGet) {
                HttpGet req = (HttpGet) request;
                response = client.execute(req);
            } else if (request instanceof HttpPost) {
                HttpPost req = (HttpPost) request;
                response = client.execute(req);
            } else {
                throw new IOException("Invalid instance of HttpUriRequest");
            }
        } catch (IOException e) {
            // After any failure the response stays null, so the getters return -1 or null and
            // readHeaders and readBody do nothing.
            Logger.warn("Failed to connect");
            Logger.warn(e.toString());
        }
    }
    
    @Override
    public int getStatusCode2() {
        if ( response == null ) return -1;
        // Cached so that getResult can report it.
        statusCode = response.getStatusLine().getStatusCode();
        return statusCode;
    }
    
    @Override
    public String getReasonPhrase2() {
        if ( response == null ) return null;
        reasonPhrase = response.getStatusLine().getReasonPhrase();
        return reasonPhrase;
    }
    
    @Override
    public void readHeaders() {
        
        if (response == null) return;
        
        // A new map is built on each call; put overwrites, so when a header name repeats, the last
        // one in getAllHeaders wins.
        responseHeaders = new HashMap<String, String>();
        Header[] headers = response.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            responseHeaders.put(headers[i].getName(), headers[i].getValue());
        }
        
    }
    
    @Override
    public String readBody() {
        
        if (response == null) return null;
        
        // BufferdReaderにData取得
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(response
                .getEntity().getContent()));
            String line = "";
            // readLine drops line terminators, so lines are joined with no separator: a body of
            // "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // Set only after a full read; after an IOException, responseBody keeps its earlier
            // value (null on first use), and that value is returned.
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
    public void close() {
        // コネクションを閉じる
        client.getConnectionManager().shutdown();
    }
    
    @Override
    public HttpResponse2 getResult() {
        // Copies only the cached fields; it does not read the response itself.
        HttpResponse2 result = new HttpResponse2();
        result.setStatusCode(statusCode);
        result.setMessage(reasonPhrase);
        result.setHeaders(responseHeaders);
        result.setBody(responseBody);
        return result;
    }

}
