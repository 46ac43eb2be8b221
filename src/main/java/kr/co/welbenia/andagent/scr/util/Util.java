/*
 * Helpers for a card-reader agent: checksums over reader packets, hex, byte and string
 * conversions, padding and substring helpers, typed SharedPreferences access, and USB or serial
 * device filtering. After an integrity check, setIntegrityResult records the outcome, stores
 * reader settings and sets the connected flag for one of three device slots (main device, sub
 * device, sign pad). checkSameDevicePath then clears the flag of any other slot that reports the
 * same device path. The last trade is kept as a serialized string map in the app cache directory,
 * written by setLastTradeData and read back by getLastTradeData.
 */
package kr.co.welbenia.andagent.scr.util;

import app.data.PosPacket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kr.co.welbenia.andagent.app.KisAgentApplication;

import app.util.AppLog;
import app.util.DialogType;
import common.IntegrityStore;

import app.device.config.DeviceConfig;
import app.device.config.ReaderConfig;

import app.receipt.Tag;

public class Util {

    
    /**
     * Log tag passed to AppLog in the USB filtering and last-trade file methods.
     */
    private static String TAG = "Util";
		
	public Util() {
				
	}

    public static byte Cal_BCC(byte[] sbuf, int len ) {
	      byte bcc;
	      int  i;

          bcc = 0x00;
          // Starts at index 1, so byte 0 is left out of the XOR; e.g. {0x02, 0x31, 0x32} with len
          // 3 gives 0x31 ^ 0x32 = 0x03.
          for ( i=1; i < len; i++ ) bcc ^= sbuf[i];

          return bcc;
    }
	    
    public static byte Cal_LRC(byte[] sbuf, int len ) {
	      byte LRC;
	      int  i;

          LRC = 0x00;
          // Unlike Cal_BCC this includes byte 0, so {0x02, 0x31, 0x32} gives 0x01.
          for ( i=0; i < len; i++ ) LRC = (byte)(LRC^sbuf[i]);

          return LRC;
    }

	// XOR from index 1 up to ETX (0x03) or len, then folds in ETX and sets bit 0x20
	public static byte Cal_LRC_SignPad(byte[] sbuf, int len ) {
		byte LRC;
		int i;

		LRC = 0x00;
		i = 1;
		while (true) {
			if (i >= len)
				break;
			if (sbuf[i] == 0x03)
				break;
			// Example: {0x02, 0x41, 0x03} XORs only 0x41, stops at the 0x03, then 0x41 ^ 0x03 =
			// 0x42 and 0x42 | 0x20 = 0x62.
			LRC = (byte) (LRC ^ sbuf[i]);
			i++;
		}

		LRC = (byte) (LRC ^ 0x03);
		LRC = (byte) (LRC | 0x20);

		return LRC;
	}
	
    public static String GetTime_YYYYMMDDhhmmss(){
        	
        	// A new formatter is built on each call, so no SimpleDateFormat instance is shared
        	// between threads; the device's default time zone applies.
        	SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
        	Date today = new Date();
  	        String strNowDate = sdfNow.format(today);
        	
        	return strNowDate;
    }    
    
    public static String HexToString(byte[] buf) {
          StringBuilder sb = new StringBuilder();
          final int length = buf.length;

          for (int i = 0; i < length; i++) {
              // Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; bytesToHex
              // gives the lowercase form.
              sb.append(String.format("%02X", buf[i]));
          }
          return sb.toString();
    }	      
	
	
    public static int IntegerToString(String sParam){
  	      	
	  	    int val = 0;
  		 
	  	    // Delegates with a default of 0, so "abc", "" and null all return 0.
	  	    val = IntegerToString(sParam, 0);  		 			 
  		 
  		    return val;
  	} 	
    
    public static int IntegerToString(String sParam, int def){
      	
  	    int val = def;
  		 
  	    try{  			
  			// Integer.parseInt throws NumberFormatException on null too, so a null or non-numeric
  			// string leaves the default in place.
  			val = Integer.parseInt(sParam);
  			
  		}catch(NumberFormatException ex){				 			
  			
  		}  					  		 
  		 
  		 return val;
  	}  
    
    public static void MemSet(byte d[],byte val,int n)
    {       
    	   // n must not exceed d.length, or ArrayIndexOutOfBoundsException is thrown.
    	   for (int i=0; i<n; i++)
    	   {
    		   d[i]=val;
    	   }       
    }

    
    public static String SCRErrorMessage(String errno) {
  			
  	    String smess = "";
  			
  		// Switch on a String throws NullPointerException for a null code; any code not listed gets
  		// the default message.
  		switch(errno) {
  			case "FF": smess = "실패"; break; 
  			case "96": smess = "지원되지 않는 카드"; break;  			
  			case "F5": smess = "지원되지 않는 카드"; break;  			
  			case "CF": smess = "IC EMV 거래 FALLBACK"; break;
  			case "TH": smess = "USB 경로 오류"; break;
  			case "PT": smess = "리더기 연결 오류"; break;
  			case "FB": smess = "Reader 인증이 되지 않음"; break;
  			case "FA": smess = "Reader 인증 오류"; break;
  			case "FC": smess = "다운로드 프로그램 무결성 훼손"; break;
  			case "LR": smess = "리더기 LRC체크오류"; break;
  			case "D0": smess = "서명 값이 존재 하지 않음"; break;
  			case "D1": smess = "암호화 KEY가 존재하지 않음"; break;
  			case "D2": smess = "단말기 ID가 일치하지 않음"; break;
  			case "FD": smess = "암호화 키 무결성 훼손"; break;
  			case "E1": smess = "MSR 동작 오류"; break;
  			case "E2": smess = "IFM  동작 오류"; break;
  			case "9B": smess = "카드 인식 오류"; break;
  			case "8C": smess = "IC 카드 APDU 응답 오류"; break;
  			case "8D": smess = "거래 조건이 맞지 않음"; break;
  			case "F2": smess = "카드가 존재하지 않음"; break;
  			case "E9": smess = "FALLBACK 거래 아님"; break;
  			case "C3": smess = "계좌 비밀번호 오류"; break;
  			case "C4": smess = "계좌 비밀번호 입력횟수 초과"; break;
  			case "E6": smess = "Safecard Key 일련번호 불일치(최초) PMF Index불일치(갱신)"; break;
  			case "E4": smess = "PMF 검증 오류"; break;
  			case "CC": smess = "망 취소 (호스트 승인 후 카드 거절)"; break;
  			case "SC": smess = "상태 체크 실패"; break;
  			case "E8": smess = "IC 거래 우선 요망"; break;
  			case "ED": smess = "카드 리딩 종료"; break;
  			case "EC": smess = "Safecard Key 일련번호가 없음(공장초기화 안됨)"; break;
  			case "CD": smess = "단말기나 POS가 취소 시"; break;
  			case "CE": smess = "카드 거래 거절"; break;
  			case "95": smess = "명령/파라미터 오류"; break;
  			case "IQ": smess = "IC,QR 동시 처리 불가능 리더기"; break;
  			case "F8": smess = "요청 Message의 Data 오류"; break;
  			default: smess = "미확인 오류";
  		}
  			
  		return smess;
  			
  	}
    
    
    public static String SlicceField(byte[] data, int from, int size){

        byte []tmp = new byte[1024];

        // The buffer starts all zeros, so trim() drops the unused tail, since String.trim removes
        // every character up to and including the space, the NUL character among them.
        MemSet(tmp,(byte)0x00,1024);

        // At most 1024 bytes are copied; reading past the end of data throws here. The bytes are
        // decoded with the platform default charset.
        System.arraycopy(data, from, tmp, 0, Math.min(size,  1024));
        return new String(tmp).trim();
    }

    public static String SlicceFieldFix(byte[] data, int from, int size) {
        byte[] tmp = new byte[1024];
        String result = "";
        try {
            MemSet(tmp, (byte) 0x00, 1024);

            // Same as SlicceField, but any copy error is caught and "" is returned.
            System.arraycopy(data, from, tmp, 0, Math.min(size, 1024));
            result = new String(tmp).trim();
        } catch( Exception e) {

        }
        return result;
    }

    public static String byteToBinaryString(byte value){
        
            StringBuilder sb = new StringBuilder("00000000");

            for( int bit =0; bit<8; bit++){

                if((value >> bit &1) > 0){

                    // Bit 0 maps to the rightmost character; e.g. 5 gives "00000101".
                    sb.setCharAt(7-bit, '1');
                }
            }
            return sb.toString();
    }
	    
    
    public static String bytesToHex(byte[] bytes) {
            
            StringBuilder sb = new StringBuilder();

            for( final byte b : bytes){
                sb.append(String.format("%02x", b));
            }

            return sb.toString();
    }

	    
    public static int bytesToInt(byte[] sbuf, int pos, int size) {
    	
            byte[] bytes = new byte[size];
            
            System.arraycopy(sbuf, pos, bytes, 0, size);         
            
        // Hex digits are parsed as base 16, e.g. {0x01, 0x02} gives "0102" = 258. Four bytes with
        // the top bit set, such as 80000000, exceed the int range and parseInt throws
        // NumberFormatException.
        return Integer.parseInt(bytesToHex(bytes), 16);
    }

	    
    public static int byteToInt(byte b) {
        int value = b;
        // Turns the signed byte into its unsigned value, e.g. (byte)0xF0 is -16 and becomes 240.
        if (value < 0) {  
          value += 256;  
        }
        return value;
    }

    public static String leftPad(int value, String pad, int len) {
    	return leftPad(String.valueOf(value), pad, len);
    }
    
    public static String leftPad(String msg, String pad, int len) {
	
		// Only a single-character pad is accepted; any other length returns "" instead of the
		// message.
		if(pad.length() != 1) {
			return "";
		}
		// A message already longer than len comes back unchanged, never cut.
		if(msg.length() > len) {
			return msg;
		}
		 
		StringBuilder strb = new StringBuilder();
		// Adds len - msg.length() pad characters in front, e.g. ("42", "0", 5) gives "00042".
		for(int i=msg.length(); i<len; i++) {
			strb.append(pad);
		}
		strb.append(msg);
			    
	    return strb.toString();
  	}    
	
	public static String rightPad(String msg, String pad, int len) {
		
		if(pad.length() != 1) {
			return "";
		}
		if(msg.length() > len) {
			return msg;
		}
		 
		// Same rules as leftPad, with the padding added after the message, e.g. ("42", " ", 4)
		// gives "42  ".
		StringBuilder strb = new StringBuilder(msg);
		for(int i=msg.length(); i<len; i++) {
			strb.append(pad);
		}
		    
	    return strb.toString();
	}  
	   
	public static int charToNibble(char c) {
	    if (c >= '0' && c <= '9') {
	        return c - '0';
	    } else if (c >= 'a' && c <= 'f') {
	        return (c - 'a') + 10;
	    } else if (c >= 'A' && c <= 'F') {
	        return (c - 'A') + 10;
	    }

	    // Any character that is not a hex digit counts as 0, so no exception is thrown for bad
	    // input.
	    return 0;
	}  
  	    
  	public static byte[] parseBytes(String ascii) {
  		
  		// Spaces are dropped first, so "1A 2B" and "1A2B" give the same bytes.
  		ascii = ascii.replace(" ", "");
  		// Sized before the padding step; e.g. "1A2" has length 3, giving (3+1)/2 = 2 bytes.
  		byte[] bytes = new byte[(ascii.length() + 1) / 2];

  		if(ascii.length() % 2 > 0) {
  		    // An odd digit count gets a trailing "0", so "1A2" is read as "1A20", giving {0x1A,
  		    // 0x20}.
  		    ascii += "0";    
  		}
  	    for (int i = 0; i < ascii.length(); i += 2) {
  	        byte b1 = (byte) (charToNibble(ascii.charAt(i)) << 4);
  	        byte b2 = (byte) charToNibble(ascii.charAt(i + 1));
  	        bytes[i / 2] = (byte) (b1 | b2);
  	    }
  	    
  	    return bytes;
  	}	 
  	
	
    public static String s_subString(String str, int idx, int len){
    	  	
  	    String rst = "";
  		 
    	if(len<0 || idx<0 || str == null || str.length() == 0) {
    		return rst;
    	}
  		 
    	// The end index is clipped to the string length, e.g. ("ABCDEF", 2, 3) gives "CDE" and
    	// ("ABCDEF", 4, 9) gives "EF". An idx past the end makes substring throw
    	// StringIndexOutOfBoundsException.
    	rst = str.substring(idx ,Math.min(str.length(), len + idx));
  		 
    	return rst;
    } 	
    
    public static String s_subString(String str, int idx){
    	
    	// str.length() is read before the null check in the three-argument form runs, so a null
    	// str throws NullPointerException here.
    	return s_subString(str, idx, str.length() - idx);
    }      
    
    
 public static String getIntentStringData(Intent intent, String key) {
	    
	    return getIntentStringData(intent, key, null);
 }
 
 public static String getIntentStringData(Intent intent, String key, String def) {
		    
		 String result = null;
	    
	    // When the intent carries a data URI, only its query parameter is read and extras are
	    // ignored, even if the parameter is missing.
	    if(intent.getData() != null){
        	  
          result = intent.getData().getQueryParameter(key);
	    }else{
        	  
	      result = intent.getStringExtra(key);        	 
	    }
	    
	    // An empty string is treated the same as a missing value, so callers get def for both.
	    if(result == null || result.length() == 0) {
	    	result = def;
	    }
	    
	    return result;
 }

	public static String getBundleStringData(Bundle data, String key, String def) {

		String result = data.getString(key);

		if (result == null || result.length() == 0) {
			result = def;
		}

		return result;
	}	
	 
    public static String getSharedData_String(Context context, String mode, String key) {
    	  	
  		 // The mode argument is used as the preferences file name; each getter falls back to "", 0
  		 // or false when the key is absent.
  		 SharedPreferences pref = context.getSharedPreferences(mode, Activity.MODE_PRIVATE);   		  
  		 String result = pref.getString(key,"");
  		 
  		 return result;
  	} 
  	
    public static int getSharedData_Int(Context context, String mode, String key) {
    	  	
  		 SharedPreferences pref = context.getSharedPreferences(mode, Activity.MODE_PRIVATE);
  		 int result = pref.getInt(key, 0);
  		 return result;
  	}    

     public static boolean getSharedData_Boolean(Context context, String mode, String key) {

         SharedPreferences pref = context.getSharedPreferences(mode, Activity.MODE_PRIVATE);
         boolean result = pref.getBoolean(key, false);
         return result;
     } 
    
    public static void setSharedData(Context context, String mode, String key, String val) {
	    
		SharedPreferences pref = context.getSharedPreferences(mode, Activity.MODE_PRIVATE);
		SharedPreferences.Editor _editor = pref.edit();
		_editor.putString(key, val);
		// apply() commits to memory at once and writes to disk in the background, so a read right
		// after returns the new value.
		_editor.apply();
    }
		
    public static void setSharedData(Context context, String mode, String key, int val) {
		
		SharedPreferences pref = context.getSharedPreferences(mode, Activity.MODE_PRIVATE);
		SharedPreferences.Editor _editor = pref.edit();
		_editor.putInt(key, val);
		_editor.apply();
	}     

    public static void setSharedData(Context context, String mode, String key, boolean val) {
		
		SharedPreferences pref = context.getSharedPreferences(mode, Activity.MODE_PRIVATE);
		SharedPreferences.Editor _editor = pref.edit();
		_editor.putBoolean(key, val);
		_editor.apply();
	    }

    public static boolean isSerialDevName(String name) {
		
			// A plain substring test, case-sensitive, which is why both "ttys" and "ttyS" are
			// listed; e.g. "/dev/ttyUSB0" matches.
			boolean result = name.contains("ttyUSB");
			result = result || name.contains("ttyACM");
			result = result || name.contains("ttyHSL");
			result = result || name.contains("ttys");
			result = result || name.contains("ttyS");
			result = result || name.contains("ttyAMA");
			
			return result;
    }
    
    
   
    // Clears the connected flag of any other device slot that uses the same path
    static public void checkSameDevicePath(Context context, PosPacket pret, int type) {
    	
    	// Three slots: 0 is Device, 1 is SubDevice, 2 is SignPad. The same indices are used as
    	// type in setIntegrityResult.
    	int d_max = 3;
    	String mode;
    	String item;
    	DeviceConfig device;
    		
    	for(int i=0; i<d_max; i++){
    					
    	    // The slot that just connected is skipped, so only the others can lose their flag.
    	    if(i == type) continue;
    	        				
    		if(i == 0){
    		    
    			mode = "Device";
    		    item = "Connected";
    		    device = new DeviceConfig(context, 0);
    		}else if(i == 1){
    		    
    			mode = "SubDevice";
    		    item = "Connected";
    		    device = new DeviceConfig(context, 0, 1);
    		}else{
    		    
    			mode = "SignPad";
    		    item = "SignPadConnected";
    		    device = new DeviceConfig(context, 1);
    		}
    
    		// pret.count selects what is compared: with 0 the sequenceNo field is matched against
    		// the slot's deviceName, and with 2 the bankName field against its serialDeviceName.
    		// Any other count clears nothing.
    		if(pret.count == 0){
        	    
    			if(device.deviceName != null && pret.sequenceNo.equals(device.deviceName)){
                		
                   	Util.setSharedData(context, mode, item, false);
    			}
        	}else if(pret.count == 2){
            	
    			if(device.serialDeviceName != null && pret.bankName.equals(device.serialDeviceName)){
                                		
                   	Util.setSharedData(context, mode, item, false);
    			}
    		}
    	}
    }

	public static void setIntegrityResult(Context context, boolean result, PosPacket pret, int type) {

		// The integrity record is saved whether the check passed or failed; only a pass changes
		// settings or flags.
		Tag record = new Tag();
		record.setCreatedAt(System.currentTimeMillis());
		record.setEnabled(result);
		record.setTitle(pret.itemName + pret.cardKind);
		record.setLabel(DialogType.getPosModelName());
		IntegrityStore.save(context, record);

		if(result) {

			// Reader data and connection settings are stored before the connected flag is set, so
			// a reader of that flag finds settings already in place.
			setReaderData(context, pret, type);
			setReaderConnectedData(context, pret, type);

			if(type == 1) {
				setSharedData(context, "SubDevice", "Connected", true);
			}else if(type == 2) {
				setSharedData(context, "SignPad", "SignPadConnected", true);
			}else {
				setSharedData(context, "Device", "Connected", true);
			}

			// Runs after this slot's flag is set; it skips this type and clears any other slot
			// that reports the same path.
			checkSameDevicePath(context, pret, type);
		}
	}

	public static void setReaderConnectedData(Context context, PosPacket pret, int type) {

		new DeviceConfig().saveReaderSettings(context, pret, type);
	}

	public static void setReaderData(Context context, PosPacket pret, int type) {

		new ReaderConfig(context).applyFromInfo(context, pret, type);
	}
    
    public static void filterSerialDevice(HashMap<String, UsbDevice> usbDeviceList) {
		
		// Removing through the values() iterator removes the entry from the backing map, so the
		// caller's map is filtered in place.
		Iterator<UsbDevice> it = usbDeviceList.values().iterator();
		
		while(it.hasNext()) {
			
			UsbDevice d = it.next();
			boolean bToRemove = true;
			
			// Keeps only devices whose first interface has the vendor-specific class; a device
			// with no interfaces is removed.
			if(d.getInterfaceCount() > 0 
					&& d.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
				bToRemove = false;			
			}
			
			if(bToRemove) {
				it.remove();
			}
		}
	}

	public static void filterUsbDevice(HashMap<String, UsbDevice> usbDeviceList) {
		
		Iterator<UsbDevice> it = usbDeviceList.values().iterator();
		
		while(it.hasNext()) {
			UsbDevice d = it.next();
			boolean bToRemove = false;
			
			try {
				int prodId = d.getProductId();
				int vendId = d.getVendorId();							
				
				AppLog.d(TAG, "[Device Info]");
                AppLog.d(TAG, "Path: "	+ d.getDeviceName());
                AppLog.d(TAG, "vendorId: " + vendId);
                AppLog.d(TAG, "ProductId: " + prodId);                 
                AppLog.d(TAG, "ProductName: " + d.getProductName());
                AppLog.d(TAG, "Manufacturer: " + d.getManufacturerName());
                
                
                // Devices with any of these four product IDs are removed; the vendor ID is not
                // checked.
                if(prodId == 0x15b9 || prodId == 0x15ba || prodId == 0x15c1 || prodId == 0x15c2) {
                	
                	bToRemove = true;
                }
			} catch (SecurityException e) {
                AppLog.d(TAG, "filterUsbDevice Exception: " + e.getMessage());
            }

			if(bToRemove) it.remove();
		}		
	}
	
	// Removes the devices listed in SERIAL_FILTER.ini
	public static void filterPosDevice(HashMap<String, UsbDevice> usbDeviceList) {
	
		// The file under kisPath is tried first; if absent, the one under storagePath is tried; if
		// neither exists nothing is filtered.
		String filterPath = KisAgentApplication.kisPath + "/SERIAL_FILTER.ini";
		if(!(new File(filterPath)).isFile()) {
			
			filterPath = KisAgentApplication.storagePath + "/QuQi/KIS/SERIAL_FILTER.ini";
			
			if(!(new File(filterPath)).isFile()) return;
		}
		
		Properties props = new Properties();
		int count;
		String[] vend;
		String[] prod;
		
		try {
			FileInputStream fis = new FileInputStream(filterPath);
			props.load(fis);
			fis.close();
			
			// COUNT, VENDOR_ID and PRODUCT_ID are read as decimal values, the ID lists
			// comma-separated, e.g. COUNT=2, VENDOR_ID=1234,5678, PRODUCT_ID=10,20.
			count = Integer.parseInt(props.getProperty("COUNT", "0")); 
			vend = props.getProperty("VENDOR_ID", "").split(",");
			prod = props.getProperty("PRODUCT_ID", "").split(",");
		} catch (Exception e) {
			
			e.printStackTrace();
			return;
		}
		
		int index = 0;
		
		if(count == 0) return;
		
		// The two lists must each hold exactly COUNT entries; otherwise no device is removed.
		if(count != vend.length || count != prod.length) return;
		
		Iterator<UsbDevice> it = usbDeviceList.values().iterator();		
		
		while(it.hasNext()) {
			UsbDevice d = it.next();
			boolean bToRemove = false;
			
			for(index = 0; index < count; index++) {
				// Pairs are matched by position, so a device is removed only if its vendor and
				// product IDs both equal entry i. A non-numeric entry throws NumberFormatException
				// out of the method.
				if(d.getVendorId() != Integer.parseInt(vend[index].trim())) continue;
				if(d.getProductId() != Integer.parseInt(prod[index].trim())) continue;
				
				bToRemove = true;
				break;
			}
			
			if(bToRemove) it.remove();
		}		
	}
	
	
	public static String getRandomNumber(int len) {
		
		String num = "";
		SecureRandom random = new SecureRandom();
		int n = 0;
		 
		for(int i=0; i<len; i++) {
			 
			// Each character is one uppercase hex digit, from 0-9 or A-F; len 0 gives "".
			n = random.nextInt(16);
			
			if(n == 10) {
				
				num += "A";
			}else if(n == 11) {
				
				num += "B";
			}else if(n == 12) {
				
				num += "C";
			}else if(n == 13) {
				
				num += "D";
			}else if(n == 14) {
				
				num += "E";
			}else if(n == 15) {
				
				num += "F";
			}else {
				num += n;
			}
		}
		
		return num;
	}

	// Android ID cut to at most 12 characters, left-padded with spaces to 12
	public static String getAndroidID(Context context) {

		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Example: a 16-character ID keeps its first 12; an 8-character ID gets 4 leading spaces
		// from the %12s format.
		if(androidId.length() > 12) {
			androidId = androidId.substring(0, 12);
		}

		return String.format("%12s", androidId);
	}
	
	public static boolean setLastTradeData(Context ctx, Bundle data) {
		
		File file;
		FileOutputStream fos;
		ObjectOutputStream oos;
		
		try {
			
			file = new File(ctx.getCacheDir(), "LastTradeData.DAT");

			// A null bundle deletes the saved file instead of writing an empty one.
			if(data == null) {
				
				if(file.isFile()) file.delete();
			}else {
				
				fos = new FileOutputStream(file);
				oos = new ObjectOutputStream(fos);
				
				Set<String> keys = data.keySet();
				Map<String, String> map = new HashMap<String,String>();
			
				for (String key : keys) {
				      
			         // Every value is stored through String.valueOf, so types are lost and a null
			         // value is saved as the text "null".
			         map.put(key, String.valueOf(data.get(key)));
				}
				
				oos.writeObject(map);
			}
			
		} catch (IOException e) {
			
			AppLog.d(TAG, "setLastTradeData - " + e.getMessage());
			
			// Only IOException returns false; any other exception is caught and the method still
			// returns true.
			return false;
			
		}catch(Exception err) {
		}
		 
		return true;
	}
	
	public static Bundle getLastTradeData(Context ctx) {
		
		File file;
		FileInputStream fis;
		ObjectInputStream ois;
		
		Bundle data = null;
		
		try {
			
			file = new File(ctx.getCacheDir(), "LastTradeData.DAT");
			
			// Returns null when no trade was saved; a read error also leaves data null.
			if(!file.isFile()) return null;
			
			fis = new FileInputStream(file);
			Map<String,String> map;
			try {
				ois = new ObjectInputStream(fis);
				map =  (HashMap<String, String>) ois.readObject();
			} finally {
				fis.close();
			}
			
			Set<String> keys = map.keySet();
			data = new Bundle();			
			
			for (String key : keys) {	     
		    	   // All values come back as strings whatever their type when saved, so callers
		    	   // must use getString.
		    	   data.putString(key, map.get(key));
		    }
			
		} catch (IOException | ClassNotFoundException e) {
			
			AppLog.d(TAG, "getLastTradeData - " + e.getMessage());
		}
		
		return data;
	}

}
