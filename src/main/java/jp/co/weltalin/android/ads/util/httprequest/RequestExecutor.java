/*
 * Declares the step-by-step contract that HttpRequestRunner calls in a fixed order, so it can
 * drive either HTTP client the same way.
 */
package jp.co.weltalin.android.ads.util.httprequest;

public interface RequestExecutor {

    /**
     * Both executors add 8 to this and pass 15 to StringCodec.encode when logging an Authorization
     * header.
     */
    public static final int AUTH_LOG_OFFSET = 7;
    
    void initClient();
    
    String createRequest();
    
    void setHeaders();
    
    void setTimeouts();
    
    void execute();
    
    int getStatusCode2();
    
    String getReasonPhrase2();
    
    void readHeaders();
    
    String readBody();
    
    void close();
    
    HttpResponse2 getResult();
    
}
