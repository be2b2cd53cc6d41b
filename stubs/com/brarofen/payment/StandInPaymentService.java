// Stand-in for the payment app's remote billing service, which is not rebuilt: it keeps each
// JSON request submitted to it, in order, and never pays anything.
package com.brarofen.payment;

import java.util.ArrayList;
import java.util.List;

public class StandInPaymentService extends IWandoujiaPaymentService.Stub {
    public final List<String> requests = new ArrayList<String>();

    @Override
    public void submit(String json) {
        requests.add(json);
    }
}
