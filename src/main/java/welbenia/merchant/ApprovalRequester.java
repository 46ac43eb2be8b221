package welbenia.merchant;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kr.co.welbenia.lib.VanClient;
import kr.co.welbenia.lib.WelbeniaSpec;

import logging.Logger2;

/**
 * 승인/취소 전문을 VAN 으로 보내고 응답을 spec 에 풀어 돌려주는 역할 담당
 */
@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class ApprovalRequester {

    private static final ApprovalRequester INSTANCE = new ApprovalRequester();

    // Holds only the latest request.
    private Disposable subscription;

    private ApprovalRequester() {
    }

    public static ApprovalRequester getInstance() {
        return INSTANCE;
    }

    public interface ApprovalCallback {
        void onResult(int resultCode, VanClient client, WelbeniaSpec spec);
    }

    private void handleResult(WelbeniaSpec spec, VanClient client, ApprovalCallback callback, Integer resultCode) {
        // 송신 성공(0)이면 응답을 해석하고, 해석 결과가 콜백의 코드가 된다.
        if (resultCode == 0) resultCode = spec.GetResSpec(client.responseData, client.responseLength);
        Logger2.log("approval resultCode : %s", resultCode);
        callback.onResult(resultCode, client, spec);
        subscription.dispose();
    }

    private void handleError(ApprovalCallback callback, VanClient client, WelbeniaSpec spec, Throwable e) {
        Logger2.error(e);
        callback.onResult(9999, client, spec);
        subscription.dispose();
    }

    public void request(VanClient client, WelbeniaSpec spec, ApprovalCallback callback) {
        // 송신은 백그라운드 스레드에서, 결과 처리는 메인 스레드에서 한다.
        subscription = Single
                .fromCallable(client::execute)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> handleResult(spec, client, callback, result),
                        error -> handleError(callback, client, spec, error)
                );
    }
}
