package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for Google Mobile Ads' publisher ad request (see PublisherAdView).
 */
public class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
