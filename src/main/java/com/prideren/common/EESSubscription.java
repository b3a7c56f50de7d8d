/*
 * Plain data holder for a subscription's title, description, price, SKU and purchased flag.
 */
package com.prideren.common;

public class EESSubscription {
    public String description;
    public String price;
    public String title;
    public boolean isPurchased;
    public String skuId;
}
