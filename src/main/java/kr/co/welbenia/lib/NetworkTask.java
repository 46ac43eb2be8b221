package kr.co.welbenia.lib;

/**
 * 네트워크 송수신 작업의 공통 부분.
 * VanClient는 command/sendData/signData/signLength 를 넣고 result/receiveData/receiveLength 를 읽는다.
 * 송수신 작업(PlainTransmitWorker, SslTransmitWorker)은 같은 값을 protocol/sendBuffer/signatureBuffer/
 * signatureLength 로 읽고 resultCode/responseData/responseLength 에 쓴다.
 * run()이 두 이름을 이어 준다.
 */
public abstract class NetworkTask {

    /**
     * VAN 서버 주소 설정: 이 시스템 속성이 있으면 모든 송수신이 호출한 쪽의 (고정) 주소 대신
     * 이 주소로 접속한다 (포트는 그대로). 시험/실행 환경은 이 기기(127.0.0.1)를 지정한다.
     */
    public static final String HOST_PROPERTY = "van.host";

    // VanClient 쪽 이름
    public String host;
    public int port;
    public int command;
    public byte[] sendData;
    public int sendLength;
    public byte[] signData;
    public int signLength;
    public int result;
    public byte[] receiveData;
    public int receiveLength;

    // 송수신 작업 쪽 이름
    protected int protocol;
    protected byte[] sendBuffer;
    protected byte[] signatureBuffer;
    protected int signatureLength;
    protected int resultCode;
    protected byte[] responseData;
    protected int responseLength;

    /** 요청을 보내고 응답을 받는다 (동기). */
    public final void run() {
        String redirect = System.getProperty(HOST_PROPERTY);
        if (redirect != null && redirect.length() > 0) {
            host = redirect;
        }
        // 작업의 protocol 은 spec type(command code)이다.
        protocol = command;
        sendBuffer = sendData;
        signatureBuffer = signData;
        signatureLength = signLength;
        resultCode = 999;
        responseData = null;
        responseLength = 0;

        try {
            transmit();
        } finally {
            result = resultCode;
            receiveData = responseData != null ? responseData : new byte[0];
            receiveLength = responseLength;
        }
    }

    /** 실제 송수신. resultCode, responseData, responseLength 를 채운다. */
    protected abstract void transmit();
}
