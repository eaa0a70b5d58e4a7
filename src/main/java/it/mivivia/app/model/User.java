package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * User returned by the login, with the customer data in "customer"
 */
public class User {

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("customer")
    private Customer customer;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Customer getCustomer() {
        return customer;
    }
}
