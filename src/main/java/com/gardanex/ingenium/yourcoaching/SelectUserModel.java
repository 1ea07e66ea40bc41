package com.gardanex.ingenium.yourcoaching;

/** One contact of the device, as the page receives it. */
public class SelectUserModel {
    /**
     * The page receives these fields under the keys "name" and "phone", so renaming a field
     * changes the JSON it gets.
     */
    String name;
    String phone;

    public SelectUserModel(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }
}
