package com.veldetra.on71xx.Utils;

import android.content.Context;

import com.ark.ArkException;
import com.ark.Product;
import com.ark.ProductManager;

/**
 * Access to the com.ark hearing-aid SDK for On71Control.
 */
public class SDKSUtils {
    /**
     * Created when the class loads, so instance() never returns null.
     */
    private static final SDKSUtils instance = new SDKSUtils();

    public static SDKSUtils instance() {
        return instance;
    }

    /**
     * A manager ready to use. Each call opens an SDK session of its own, with its own event handler;
     * On71Control keeps the one it gets when it starts.
     */
    public ProductManager getProductManager() {
        return new ProductManager();
    }

    /**
     * The Product for the library and product ids that a detected device reports.
     */
    public Product extractProduct(Context context, int libraryId, int productId) throws ArkException {
        // This opens a fresh manager, not the one On71Control keeps, so the product comes from a
        // session of its own. The context argument is not used.
        return getProductManager().loadProduct(libraryId, productId);
    }
}
