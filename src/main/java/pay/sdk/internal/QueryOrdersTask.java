package pay.sdk.internal;

import com.meta.purchase.PurchaseResponseService;

/**
 * Runs the service's next pass over the paid orders.
 */
public class QueryOrdersTask implements Runnable {
    private final PurchaseResponseService service;

    public QueryOrdersTask(PurchaseResponseService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.queryPaidOrders();
    }
}
