/*
 * Drives any RequestExecutor through one fixed sequence: build the client and the request, set
 * headers and timeouts, send, read the status, message, headers and body, close, then collect the
 * result. The order matters because the executors fill their fields as side effects of these
 * calls, and the returned object holds only what was read.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import jp.co.weltalin.android.ads.util.Logger;

public class HttpRequestRunner {
    
    private RequestExecutor executor;
    
    public HttpRequestRunner(RequestExecutor executor) {
        this.executor = executor;
    }
    
    public HttpResponse2 run() {
        
        // Init
        executor.initClient();
        
        // Create : URL
        String url = executor.createRequest();
        // A null from createRequest means no request could be built, so the run ends here with
        // null and no other executor method is called.
        if ( url == null ) return null;
        
        //-------------------------------------
        // HTTP Requestを開始
        //-------------------------------------
        Logger.debug("[ START HTTP REQUEST ]");
        
        // DEBUGログ
        Logger.debug("Request URL : " + url);
        
        //-------------------------------------
        // Header
        //-------------------------------------
        Logger.debug("[ HTTP HEADER ]");
        
        // リクエストのヘッダーを設定
        executor.setHeaders();
        
        // Timeout
        executor.setTimeouts();
        
        //-------------------------------------
        // Connect
        //-------------------------------------
        executor.execute();
        
        //-------------------------------------
        // Response
        //-------------------------------------
        Logger.debug("[ HTTP RESPONSE ]");
        
        // These calls do more than log: getStatusCode2 and getReasonPhrase2 store the values that
        // getResult later returns.
        Logger.debug("Status Code : " + executor.getStatusCode2());
        Logger.debug("Message : " + executor.getReasonPhrase2());
        
        // Headers
        executor.readHeaders();
        
        // Result
        executor.readBody();
        
        // close comes after readBody because the body is read from the still-open connection.
        executor.close();
        
        return executor.getResult();
        
    }
    
}
