package kr.co.welbenia.lib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 전문 암호화/복호화, 서명 블록, 리더기 상호인증 블록 연산.
 *
 * 전문 암호화 방식(protocol)은 Define.SPEC_CRYPT_*:
 *  NORMAL(0) 평문, SEED(1) 대칭키 블록 암호(가맹점 키에서 만든 128비트 키, CBC),
 *  TLS12(2)/TLS12_MVI(3) 전송 계층(TLS)이 암호화하므로 전문은 그대로 둔다.
 * 상호인증 블록(computeBlock/processBlock)은 16바이트 단위 3DES 연산이다.
 *
 * 결과값: encrypt -1 지원하지 않는 방식, -2 키/암호화 오류.
 *        decrypt -1 지원하지 않는 방식, -14 키 오류, -15 복호화 오류, -16 길이 오류.
 *        sign    -1 서명 암호화 오류, -2 서명 데이터 오류.
 */
public class CipherHelper {

    // 블록 암호의 IV (양쪽이 같은 값을 쓴다)
    private static final byte[] ZERO_IV = new byte[16];

    public CipherHelper() {
    }

    // ------------------------------------------------------------------ 전문

    public int encrypt(int protocol, String merchantKey, byte[] data, int length, int signMode, byte[] out) {
        if (protocol < Define.SPEC_CRYPT_NORMAL || protocol > Define.SPEC_CRYPT_TLS12_MVI) {
            return -1;
        }
        if (data == null || out == null || length <= 0 || length > data.length) {
            return -2;
        }
        if (protocol != Define.SPEC_CRYPT_SEED) {
            if (length > out.length) {
                return -2;
            }
            System.arraycopy(data, 0, out, 0, length);
            return length;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, messageKey(merchantKey), new IvParameterSpec(ZERO_IV));
            byte[] enc = cipher.doFinal(data, 0, length);
            if (enc.length > out.length) {
                return -2;
            }
            System.arraycopy(enc, 0, out, 0, enc.length);
            return enc.length;
        } catch (Exception e) {
            return -2;
        }
    }

    public int decrypt(int protocol, String merchantKey, byte[] data, int length, byte[] out) {
        if (protocol < Define.SPEC_CRYPT_NORMAL || protocol > Define.SPEC_CRYPT_TLS12_MVI) {
            return -1;
        }
        if (data == null || out == null || length <= 0 || length > data.length) {
            return -16;
        }
        if (protocol != Define.SPEC_CRYPT_SEED) {
            if (length > out.length) {
                return -16;
            }
            System.arraycopy(data, 0, out, 0, length);
            return length;
        }
        SecretKeySpec key;
        try {
            key = messageKey(merchantKey);
        } catch (Exception e) {
            return -14;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ZERO_IV));
            byte[] dec = cipher.doFinal(data, 0, length);
            if (dec.length > out.length) {
                return -16;
            }
            System.arraycopy(dec, 0, out, 0, dec.length);
            return dec.length;
        } catch (Exception e) {
            return -15;
        }
    }

    private static SecretKeySpec messageKey(String merchantKey) throws Exception {
        if (merchantKey == null) {
            throw new IllegalArgumentException("merchantKey");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(merchantKey.getBytes(StandardCharsets.US_ASCII));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    // ------------------------------------------------------------------ 서명

    /**
     * 서명 블록을 out 에 만든다.
     * NOSIGN/NOCVM 은 서명이 없다(0). CRYPT/BITMAP 은 data 를 그대로, FILEPATH 는 serviceKey 가
     * 가리키는 파일에서 length 바이트를 읽는다.
     */
    public int sign(int signMode, byte[] data, String serviceKey, int length, byte[] out) {
        switch (signMode) {
            case Define.SIGN_TYPE_NOSIGN:
            case Define.SIGN_TYPE_NOCVM:
                return 0;

            case Define.SIGN_TYPE_CRYPT:
            case Define.SIGN_TYPE_BITMAP:
                if (data == null || out == null || length <= 0 || length > data.length || length > out.length) {
                    return -2;
                }
                System.arraycopy(data, 0, out, 0, length);
                return length;

            case Define.SIGN_TYPE_FILEPATH:
                if (serviceKey == null || serviceKey.length() == 0 || out == null || length <= 0 || length > out.length) {
                    return -2;
                }
                try (InputStream in = new FileInputStream(serviceKey)) {
                    int read = 0;
                    while (read < length) {
                        int n = in.read(out, read, length - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                    return read == length ? read : -2;
                } catch (Exception e) {
                    return -1;
                }

            default:
                return -1;
        }
    }

    /** 문자열의 단방향 암호값 (16진 SHA-256). POS ID 저장값과 검증값이 같은 연산을 쓴다. */
    public byte[] encryptString(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return CodecUtil.toStringValue(digest).getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // ------------------------------------------------------------------ 상호인증 블록 (3DES)

    /** data 앞 length 바이트를 3DES-CBC(IV 0)로 암호화해 out 에 둔다. 마지막 8바이트가 MAC. */
    public int computeBlock(byte[] key, byte[] data, int length, byte[] out) {
        try {
            if (data == null || out == null || length <= 0 || length % 8 != 0 || length > data.length || length > out.length) {
                return -1;
            }
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, blockKey(key), new IvParameterSpec(new byte[8]));
            byte[] enc = cipher.doFinal(data, 0, length);
            System.arraycopy(enc, 0, out, 0, enc.length);
            return enc.length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** data 앞 length 바이트를 3DES-ECB로 복호화해 out 에 둔다. */
    public int processBlock(byte[] key, byte[] data, int length, byte[] out) {
        try {
            if (data == null || out == null || length <= 0 || length % 8 != 0 || length > data.length || length > out.length) {
                return -1;
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, blockKey(key));
            byte[] dec = cipher.doFinal(data, 0, length);
            System.arraycopy(dec, 0, out, 0, dec.length);
            return dec.length;
        } catch (Exception e) {
            return -1;
        }
    }

    // 8바이트(단일), 16바이트(K1K2K1), 24바이트(K1K2K3) 키. 그 밖의 길이는 16바이트로 맞춘다.
    private static SecretKeySpec blockKey(byte[] key) {
        byte[] k = key == null ? new byte[16] : key;
        byte[] k24 = new byte[24];
        if (k.length == 24) {
            System.arraycopy(k, 0, k24, 0, 24);
        } else if (k.length == 8) {
            for (int i = 0; i < 3; i++) {
                System.arraycopy(k, 0, k24, i * 8, 8);
            }
        } else {
            byte[] k16 = Arrays.copyOf(k, 16);
            System.arraycopy(k16, 0, k24, 0, 16);
            System.arraycopy(k16, 0, k24, 16, 8);
        }
        return new SecretKeySpec(k24, "DESede");
    }
}
