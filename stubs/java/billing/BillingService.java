/*
 * Stand-in for the card payment service the app pays through (pagamento), which cannot be reached
 * here. It charges nothing: every payment is answered as not paid. Only test code sets Pagato to
 * true; a payment is then answered as paid, with a new payment id, customer id and time.
 */
package billing;

import java.util.UUID;

public class BillingService {
    /** false: every payment is refused (the app's own setting). Only tests set it to true. */
    public static boolean Pagato = false;

    /** The answer to one payment. */
    public static class Esito {
        public boolean pagato;
        public String clientSecret = "";
        public String source = "";
        public String customerId = "";
        public String created = "";
    }

    /** Pays prezzo for the product; the answer says whether it was paid. */
    public static Esito paga(String productId, String prezzo) {
        Esito esito = new Esito();
        esito.pagato = Pagato && productId != null && prezzo != null;
        if (esito.pagato) {
            esito.clientSecret = UUID.randomUUID().toString();
            esito.source = productId;
            esito.customerId = UUID.randomUUID().toString();
            esito.created = String.valueOf(System.currentTimeMillis() / 1000);
        }
        return esito;
    }
}
