package app.mvi;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.co.welbenia.andagent.scr.util.Util;

/**
 * Keeps per-acquirer routing stats in SharedPreferences and picks an acquirer at random, weighted
 * by rate, skipping disabled entries.
 */
public class KeyRateManager {
	public enum Acquirer {
		KIS("KJ"),
		NICE("NI"),
		KICC("KC"),
		DAOU("DU"),
		KSNET("KS"),
		SMARTRO("SM"),
		KOCES("KO"),
		KOVAN("KV");
		private final String code;
		Acquirer( String code ) { this.code = code; }
		static String getCode( Acquirer acquirer ) { return acquirer.code; }
	}

	public enum PayMethod {
		CASH("02"),
		CASHIC("03"),
		SKP("04"),
		SIMPLEPAY("05"),
	    DEFAULT("01");
		private final String code;
	    PayMethod( String code ) { this.code = code; }
	    static String getCode( PayMethod payMethod ) { return payMethod.code; }
	}

	public static class KeyStats {
        public String activeIp;
		public int activePort;
		public int rate;
		public String catId;
		public String workingKey;
		public boolean disabled;
		public int errorCount;
		public int serviceCount;
		public String ip;
		public int port;
		public String ipCash;
		public int portCash;
		public String ipCashic;
		public int portCashic;
		public String ipSkp;
		public int portSkp;
		public String ipSimplepay;
		public int portSimplepay;
	}

	private int totalWeight;
	/**
	 * Maps Acquirer to KeyStats; loadAll puts an entry for every acquirer.
	 */
	private final HashMap statsByKey;
	private final Context context;
	/**
	 * Appended to each acquirer code to name its preferences group, e.g. KIS uses "KJ" +
	 * keySuffix.
	 */
	private final String keySuffix;
    private PaymentCode paymentCode;


	public KeyRateManager(Context context, String key1, String key2) {
		this.context = context;
		this.statsByKey = new HashMap();
		// key2 is trimmed and key1 is not; both must match the values used when the stats were
		// saved.
		this.keySuffix = "_" + key1 + "_" + key2.trim();
	}

    public KeyRateManager(Context context, String key1, String key2, String code2) {
        this.context = context;
        this.statsByKey = new HashMap();
        this.paymentCode = new PaymentCode(code2);
        this.keySuffix = "_" + key1 + "_" + key2.trim();

        // paymentCode must be set before loadAll, which uses its type to choose the active IP and
        // port.
        loadAll();
        refreshWeights();
    }

	/**
	 * Adds the rate of every entry left enabled onto totalWeight, so it must run after loadAll,
	 * which resets the total to 0.
	 */
	private void refreshWeights() {
        Iterator iterator = statsByKey.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            KeyStats keyStats = (KeyStats) entry.getValue();

            // after 13 errors the entry gets another chance; between 4 and 12 it stays disabled
            if (keyStats.errorCount >= 13) {
                keyStats.errorCount = 3;
                keyStats.disabled = false;
            } else if (keyStats.errorCount > 3) {
                // Each refresh moves the count up by one, so an entry at 4 reaches 13 after nine
                // refreshes and is re-enabled on the tenth.
                keyStats.errorCount++;
                keyStats.disabled = true;
            }
            if (!isUsable((Acquirer) entry.getKey())) {
                keyStats.disabled = true;
            }
            // A missing rate reads back as 0, so entries that were never configured stay out of
            // the draw.
            if (keyStats.rate <= 0) {
                keyStats.disabled = true;
            }
            putStats((Acquirer) entry.getKey(), keyStats);
            if (!keyStats.disabled) {
                totalWeight += keyStats.rate;
            }
        }

        // Saved also when every entry is disabled, so the advanced error counts are kept and the
        // entries get their next chance.
        saveAll();
    }

	/**
	 * An entry needs a non-empty active IP and a positive port; for the default payment kind only
	 * KIS or the listed codes qualify, while any other kind accepts every acquirer.
	 */
	private boolean isUsable(Acquirer acquirer) {
		KeyStats keyStats = getStats(acquirer);
		if (keyStats == null) return false;

		if( keyStats.activeIp.length() <= 0 || keyStats.activePort <= 0 )
			return false;

        if(paymentCode.type.equals(PaymentCode.PaymentKind.TYPE_DEFAULT)) {
            if (acquirer.equals(Acquirer.KIS))
                return true;
            else if(paymentCode.code.equals("D1") ||
                    paymentCode.code.equals("D2") ||
                    paymentCode.code.equals("D7") ||
                    paymentCode.code.equals("R2") ||
                    paymentCode.code.equals("H1") ||
                    paymentCode.code.equals("H2") ||
                    paymentCode.code.equals("H4"))
                return true;
            else
                return false;
        }else
            return true;
	}

    /**
     * Each group is cleared and then rewritten; disabled and the active IP and port are not stored
     * and are worked out again on load.
     */
    private void saveAll() {
        for (Map.Entry<Acquirer, KeyStats> entry : (Set<Map.Entry<Acquirer, KeyStats>>) statsByKey.entrySet())
            if (entry != null && entry.getKey() != null && Acquirer.getCode(entry.getKey()) != null) {
                MviPrefs.clearPrefs(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_rate", entry.getValue().rate);
                MviPrefs.writeString(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_catid", entry.getValue().catId);
                MviPrefs.writeString(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_workingkey", entry.getValue().workingKey);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_error_count", entry.getValue().errorCount);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_service_count", entry.getValue().serviceCount);
                MviPrefs.writeString(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_ip", entry.getValue().ip);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_port", entry.getValue().port);
                MviPrefs.writeString(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_ip_cash", entry.getValue().ipCash);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_port_cash", entry.getValue().portCash);
                MviPrefs.writeString(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_ip_cashic", entry.getValue().ipCashic);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_port_cashic", entry.getValue().portCashic);
                MviPrefs.writeString(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_ip_skp", entry.getValue().ipSkp);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_port_skp", entry.getValue().portSkp);
                MviPrefs.writeString(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_ip_simplepay", entry.getValue().ipSimplepay);
                MviPrefs.writeInt(this.context, Acquirer.getCode(entry.getKey()) + this.keySuffix, "mvi_key_name_port_simplepay", entry.getValue().portSimplepay);
            }
    }
	
	public void reportFailure(Acquirer acquirer) {
		KeyStats keyStats = getStats(acquirer);
		if (keyStats != null) {
			if (!keyStats.disabled) {
				// Only a rate that was counted is subtracted, which keeps totalWeight equal to the
				// sum of the enabled rates.
				totalWeight -= keyStats.rate;
			}
			keyStats.disabled = true;
			keyStats.errorCount++;
			putStats(acquirer, keyStats);
			saveAll();
		}
	}

	public Acquirer pickAcquirer() {
		Acquirer acquirer = null;

		// Each enabled entry owns a slice of 0..totalWeight-1 as wide as its rate, e.g. rates 30
		// and 70 give 30% and 70% in any map order. The result is null when no entry is enabled.
		int r = (int)(Math.random() * totalWeight);
		int sum = 0;
		Iterator iterator = statsByKey.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			KeyStats keyStats = (KeyStats)entry.getValue();
			if (!keyStats.disabled) {
				sum += keyStats.rate;
				if (r < sum) {
					acquirer = (Acquirer)entry.getKey();
					break;
				}
			}
		}

		return acquirer;
	}
	
	public Acquirer getAcquirerByCode(String code) {
		Acquirer result = findByCode(code);
		if (result == null) return null;
		return getIfUsable(result);
	}
	
	public Acquirer getIfUsable(Acquirer acquirer) {
		if (isUsable(acquirer)) return acquirer;
		return null;
	}

	public void resetFailures(Acquirer acquirer) {
		KeyStats keyStats = getStats(acquirer);
		if (keyStats != null) {
			// A count of 0 is treated as healthy by refreshWeights.
			keyStats.errorCount = 0;
			keyStats.disabled = false;
			putStats(acquirer, keyStats);
			saveAll();
		}
	}

	public final void putStats(Acquirer acquirer, KeyStats results) {
		statsByKey.put(acquirer, results);
	}

    public void clearPrefs(){
        for ( Acquirer acquirer : Acquirer.values() )
            MviPrefs.clearPrefs(this.context, getCode(acquirer) + keySuffix);
    }
	
	public String getCode( Acquirer acquirer ) { return acquirer.code; }
	
	public final KeyStats getStats(Acquirer acquirer) {
		return (KeyStats)statsByKey.get(acquirer);
	}
	
	public Acquirer findByCode(String code) {
		for (Acquirer acquirer : Acquirer.values()) {
			if (acquirer.code.equals(code)) {
				return acquirer;
			}
		}
		return null;
	}

	public void loadAll() {
		totalWeight = 0;
		for (Acquirer acquirer : Acquirer.values()) {


            KeyStats keyStats = new KeyStats();
                // Keys missing from the preferences read back as 0 for numbers and "" for strings.
                keyStats.rate = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_rate");
                keyStats.catId = MviPrefs.readString(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_catid", "");
                keyStats.workingKey = MviPrefs.readString(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_workingkey", "");
                keyStats.disabled = false;
                keyStats.errorCount = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_error_count");
                keyStats.serviceCount = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_service_count");
                keyStats.ip = MviPrefs.readString(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_ip", "");
                keyStats.port = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_port");
                keyStats.ipCash = MviPrefs.readString(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_ip_cash", "");
                keyStats.portCash = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_port_cash");
                keyStats.ipCashic = MviPrefs.readString(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_ip_cashic", "");
                keyStats.portCashic = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_port_cashic");
                keyStats.ipSkp = MviPrefs.readString(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_ip_skp", "");
                keyStats.portSkp = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_port_skp");
                keyStats.ipSimplepay = MviPrefs.readString(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_ip_simplepay", "");
                keyStats.portSimplepay = MviPrefs.readInt(this.context, Acquirer.getCode(acquirer) + this.keySuffix, "mvi_key_name_port_simplepay");

            // The payment kind decides which stored address pair this manager uses.
            switch (paymentCode.type) {
                case  TYPE_CASHIC:
                    keyStats.activeIp = keyStats.ipCashic;
                    keyStats.activePort = keyStats.portCashic;
                    break;
                case TYPE_SKP:
                    keyStats.activeIp = keyStats.ipSkp;
                    keyStats.activePort = keyStats.portSkp;
                    break;
                case TYPE_SIMPLEPAY:
                    keyStats.activeIp = keyStats.ipSimplepay;
                    keyStats.activePort = keyStats.portSimplepay;
                    break;
                case TYPE_DEFAULT:
                    keyStats.activeIp = keyStats.ip;
                    keyStats.activePort = keyStats.port;
                    break;
                default:
                    keyStats.activeIp = "";
                    keyStats.activePort = 0;
                    break;
            }

            putStats(acquirer, keyStats);


		}
	}

	public void parseResponse(Acquirer acquirer, String buffer) {
		// Fixed-width layout: catId at 0 (10 chars), working key at 10 (18), rate at 28 (2),
		// service count at 39 (2), entries from 41.
		int tableIndex = 0;

		KeyStats keyStats = new KeyStats();
		keyStats.catId = Util.s_subString(buffer, tableIndex, 10).trim();
		tableIndex += 10;

		keyStats.workingKey = Util.s_subString(buffer, tableIndex, 18);
		tableIndex += 18;

		keyStats.rate = Integer.parseInt(Util.s_subString(buffer, tableIndex, 2).trim());
		// Moves past the 2-character rate and 9 further characters that are not read.
		tableIndex += 11;

		// Blank or non-numeric count or port text makes Integer.parseInt throw
		// NumberFormatException.
		keyStats.serviceCount = Integer.parseInt(Util.s_subString(buffer, tableIndex, 2).trim());
		tableIndex += 2;

		// each service entry is 23 characters: 2-char method code, 16-char IP, 5-char port
		for (int i = 0; i < keyStats.serviceCount; i++) {
			// E.g. the second entry (i = 1) starts at 41 + 23 = 64.
			int entryIndex = tableIndex + i * 23;
			
			String code = Util.s_subString(buffer, entryIndex, 2).trim();
			entryIndex += 2;
			
			// Unrecognised method codes are skipped, and their fields keep their defaults.
			if (code.equals(PayMethod.getCode(PayMethod.DEFAULT))) {
				keyStats.ip = Util.s_subString(buffer, entryIndex, 16).trim();
				entryIndex += 16;
				
				keyStats.port = Integer.parseInt(Util.s_subString(buffer, entryIndex, 5).trim());
			} else if (code.equals(PayMethod.getCode(PayMethod.CASH))) {
				keyStats.ipCash = Util.s_subString(buffer, entryIndex, 16).trim();
				entryIndex += 16;
				
				keyStats.portCash = Integer.parseInt(Util.s_subString(buffer, entryIndex, 5).trim());
			} else if (code.equals(PayMethod.getCode(PayMethod.CASHIC))) {
				keyStats.ipCashic = Util.s_subString(buffer, entryIndex, 16).trim();
				entryIndex += 16;
				
				keyStats.portCashic = Integer.parseInt(Util.s_subString(buffer, entryIndex, 5).trim());
			} else if (code.equals(PayMethod.getCode(PayMethod.SKP))) {
				keyStats.ipSkp = Util.s_subString(buffer, entryIndex, 16).trim();
				entryIndex += 16;
				
				keyStats.portSkp = Integer.parseInt(Util.s_subString(buffer, entryIndex, 5).trim());
			} else if (code.equals(PayMethod.getCode(PayMethod.SIMPLEPAY))) {
				keyStats.ipSimplepay = Util.s_subString(buffer, entryIndex, 16).trim();
				entryIndex += 16;
				
				keyStats.portSimplepay = Integer.parseInt(Util.s_subString(buffer, entryIndex, 5).trim());
			}
		}
		// Replaces any earlier stats for this acquirer in memory only; they reach storage at the
		// next saveAll.
		putStats(acquirer, keyStats);
	}

	public void setEnabled(boolean isEnabled) {
		// Kept in its own "INFO" group, which clearPrefs and saveAll never clear.
		MviPrefs.writeBoolean(this.context, "INFO" + this.keySuffix, "YN", isEnabled);
		saveAll();
	}
}
