// Stand-in for the RuStore pay SDK (not served by any registry): product lookup in
// RuStorePayClient.products.
package ru.rustore.sdk.pay;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;

public final class ProductInteractor {
    ProductInteractor() {}

    /** The registered products with the given ids; unknown ids are left out. */
    public Task<List<Product>> getProducts(List<ProductId> ids) {
        List<Product> found = new ArrayList<>();
        synchronized (RuStorePayClient.products) {
            for (Product p : RuStorePayClient.products)
                for (ProductId id : ids)
                    if (p.getProductId().getValue().equals(id.getValue()))
                        found.add(p);
        }
        return Task.success(found);
    }
}
