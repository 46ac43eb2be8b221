package app.payment;

import device.DiscoveredDevice;

/**
 * Events raised during a device payment session, from start and data through retry, error and
 * finish.
 * What CardReaderManager reports through each: onData = reader connected, onCancel = reader
 * disconnected, onRetry = connect failed, onFinish = card read timed out, onRequest = card read
 * result, onError = read cancelled (message), onDiscoverComplete = discovery finished, onCoupon =
 * device found; results: onMembershipResult = system info, onPointResult = mutual auth,
 * onCouponResult = integrity check, onCardResult = key sync, onPointUsage = key download.
 */
public interface PaymentCallback {
    public void onCancel();

    public void onData(int length, byte[] data);

    public void onRetry();

    public void onRequest(boolean isTest, boolean result, String type, String number);

    public void onError(String text);

    public void onFinish();

    public void onDiscoverComplete();

    public void onCoupon(DiscoveredDevice device);

    /**
     * Each result callback pairs a success flag with its response text.
     */
    public void onMembershipResult(boolean result, String text);
    public void onCardResult(boolean result, String text);
    public void onPointResult(boolean result, String text);
    public void onCouponResult(boolean result, String text);
    public void onPointUsage(boolean result, String text);
}
