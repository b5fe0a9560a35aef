/*
 * An immutable package built by JsonUtil.parsePackages from one entry of the "packages" array and
 * shown by PackagesGridAdapter. The price is kept as text exactly as sent, and the image is ""
 * when the entry has none.
 */
package com.lorvania.sdkv5.model;

/**
 * A package of the payment config: its Google Play product id, name, price and picture.
 */
public class PackagesModel {
    private final String packageId;
    private final String name;
    private final String price;
    private final String image;

    public PackagesModel(String packageId, String name, String price, String image) {
        this.packageId = packageId;
        this.name = name;
        this.price = price;
        this.image = image;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }
}
