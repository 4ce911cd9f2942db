/*
 * Adapts Google Mobile Ads callbacks to the package's own AdListener, forwarding each event
 * unchanged except load failures, which also carry a text label.
 */
package com.socdm.d.adgeneration.extra.gad;

final class Ad$1 extends com.google.android.gms.ads.AdListener {
  final AdListener listener;

  Ad$1(AdListener listener) {
    this.listener = listener;
  }

  @Override
  public void onAdClosed() {
    this.listener.onAdClosed();
  }

  @Override
  public void onAdFailedToLoad(int errorCode) {
    // Map the error code to a readable label; unknown codes give an empty string
    String str = "";
    switch (errorCode) {
      case 0:
        str = "INTERNAL ERROR";
        break;
      case 1:
        str = "INVALID REQUEST";
        break;
      case 2:
        str = "NETWORK ERROR";
        break;
      case 3:
        str = "NO FILL";
        break;
      default:
        break;
    }
    // The numeric code is forwarded alongside the label, so callers can still tell unknown codes
    // apart.
    this.listener.onAdFailedToLoad(errorCode, str);
  }

  @Override
  public void onAdLeftApplication() {
    this.listener.onAdLeftApplication();
  }

  @Override
  public void onAdLoaded() {
    this.listener.onAdLoaded();
  }

  @Override
  public void onAdOpened() {
    this.listener.onAdOpened();
  }
}
