/*
 * Sorts a payment code string into a kind by exact match against fixed lists of values.
 */
package app.mvi;

public class PaymentCode {

    enum PaymentKind {
        TYPE_CASHIC,
        TYPE_SKP,
        TYPE_SIMPLEPAY,
        TYPE_DEFAULT
    }

    final String code;
    final PaymentKind type;


    public PaymentCode(String code){
        this.code = code;
        // Matching is exact and case-sensitive; any value not listed becomes TYPE_DEFAULT, and a
        // null code throws NullPointerException in the switch.
        switch(code){
            case "AC":
            case "RR":
                this.type = PaymentKind.TYPE_SIMPLEPAY;
                break;
            case "400000":
            case "410000":
            case "500000":
                this.type = PaymentKind.TYPE_CASHIC;
                break;
            case "0100":
            case "0200":
            case "0400":
            case "0500":
                this.type = PaymentKind.TYPE_SKP;
                break;
            default:
                this.type = PaymentKind.TYPE_DEFAULT;
        }
    }


}
