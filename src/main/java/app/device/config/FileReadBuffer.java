/*
 * Keeps one shared handle to a local file opened for reading, with a byte buffer and a page count
 * derived from the file size. open creates the instance only when none exists, and close or reset
 * clear the static reference so a later open builds a new one. close marks the object closed;
 * reset clears the same state plus mode and page count and leaves closed false.
 */
package app.device.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import kr.co.welbenia.andagent.scr.util.Util;

import app.util.AppLog;

/**
 * 로컬 파일 읽기 클래스
 */

public class FileReadBuffer {
    private static FileReadBuffer instance = null;        // 싱글톤 설정을 위한 인스턴스
    public FileInputStream stream = null;
    public byte[] buffer = null;
    private String fileName = "";
    private int fileSize = 0;
    private int pageCount = 0;
    private String filePath = "";
    private int readPosition = 1;
    private int blockIndex = 1;
    public int mode = 0;
    public boolean closed;

    /**
     * 파일을 연다.
     * @param filePath 파일 경로
     * @throws FileNotFoundException
     */
    private FileReadBuffer(String filePath, int mode) throws FileNotFoundException {
        File file = new File(filePath);
        stream = new FileInputStream(file);
        // One 1024-byte page plus 5 extra bytes.
        buffer = new byte[1024 + 5];
        fileName = file.getName();
        fileSize = (int) file.length();
        // Pages are counted in 1024-byte units plus one: a 1500-byte file gives 1 + 1 = 2 pages,
        // an empty file gives 1.
        pageCount = (fileSize / 1024) + 1;
        this.filePath = filePath;
        this.readPosition = 1;
        this.blockIndex = 1;
        this.mode = mode;
        this.closed = false;
    }

    /**
     * 인스턴스를 생성하여 반환한다.
     * @param filePath 파일 경로
     * @param mode 모드 값
     * @return 인스턴스
     * @throws FileNotFoundException
     */
    public static synchronized FileReadBuffer open(String filePath, int mode) throws FileNotFoundException {
        // While an instance exists, later calls return it unchanged and ignore the new path and
        // mode; a missing file throws FileNotFoundException before anything is stored.
        if (instance == null) {
            instance = new FileReadBuffer(filePath, mode);
        }
        return instance;
    }

    /**
     * 파일을 닫는다.
     */
    public void close() {
        try {
            if (instance != null) {
                // Dropping the static reference lets the next open create a fresh instance for
                // another file.
                instance = null;
            }
            if (stream != null) stream.close();
            stream = null;
            if (buffer != null) {
                Util.MemSet(buffer, (byte) 0x00, 1024);
            }
            buffer = null;
            fileName = "";
            fileSize = 0;
            filePath = "";
            readPosition = 1;
            blockIndex = 1;
            closed = true;
        } catch (Exception ex) {
            AppLog.d("FileData", "fileInputStream close Error: " + ex.getMessage());
            stream = null;
        }
    }

    /**
     * 페이지 번호를 가져온다.
     * @return 페이지 번호
     */
    public int getBlockIndex() {
        return blockIndex;
    }

    /**
     * 페이지 횟수를 가져온다.
     * @return 페이지 횟수
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * 파일 읽기 정보를 초기화한다.
     */
    public void reset() {
        // Like close, this closes the stream before dropping it.
        instance = null;
        try {
            if (stream != null) stream.close();
        } catch (Exception ex) {
            AppLog.d("FileData", "fileInputStream close Error: " + ex.getMessage());
        }
        stream = null;
        if (buffer != null) {
            Util.MemSet(buffer, (byte) 0x00, 1029);
        }
        fileName = "";
        fileSize = 0;
        pageCount = 0;
        filePath = "";
        readPosition = 1;
        blockIndex = 1;
        mode = 0;
        buffer = null;
        // Unlike close, reset leaves closed false and also zeroes mode and pageCount.
        closed = false;
    }
}
