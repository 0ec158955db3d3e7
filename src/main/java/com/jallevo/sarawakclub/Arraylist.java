package com.jallevo.sarawakclub;

/**
 * Base of the list-row classes: every row carries an id, which subclasses may also assign
 * directly.
 */
public class Arraylist {

    String id;

    public Arraylist(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
