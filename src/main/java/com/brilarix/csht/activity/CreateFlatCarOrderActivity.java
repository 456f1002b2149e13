package com.brilarix.csht.activity;

/**
 * Creates an order for a flatcar: CreateOrderActivity's screen on the flatcar creation page,
 * opened by ScanActivity with the extra "flatcaruuid".
 */
public class CreateFlatCarOrderActivity extends CreateOrderActivity {
    @Override
    protected String pageName() {
        return "flatcarcreation";
    }

    @Override
    protected String uuidExtra() {
        return "flatcaruuid";
    }
}
