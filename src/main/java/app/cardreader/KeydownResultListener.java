package app.cardreader;

import kr.co.welbenia.lib.WelbeniaSpec;

/**
 * Called once, after the last reader. spec and replyCode come from that reader; earlier readers
 * appear only in replyMessage.
 */
public interface KeydownResultListener
{
    /**
     * @param spec 키다운로드 결과 (실패 시 null)
     * @param mode 단/서브/멀티 (0/1/2)
     * @param replyCode 성공 시 "0000", 실패 시 "77<errorCode>"
     * @param replyMessage 리더기별 키 다운 결과 메시지 누적
     */
    void onResult(WelbeniaSpec spec, int mode, String replyCode, String replyMessage);
}
