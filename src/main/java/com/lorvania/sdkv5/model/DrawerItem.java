/*
 * An immutable value for one drawer entry holding six strings, of which CustomDrawerAdapter reads
 * the name and image. category and status have no getters, so they are kept but cannot be read
 * from outside this class.
 */
package com.lorvania.sdkv5.model;

/**
 * An item of the browser's drawer menu, from the float-menu JSON.
 */
public class DrawerItem {
    private final String itemName;
    private final String image;
    private final String link;
    private final String type;
    private final String category;
    private final String status;

    public DrawerItem(String itemName, String image, String link, String type, String category, String status) {
        this.itemName = itemName;
        this.image = image;
        this.link = link;
        this.type = type;
        this.category = category;
        this.status = status;
    }

    public String getItemName() {
        return itemName;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }
}
