package org.cydavo.primetv.models;

import java.io.Serializable;

/**
 * A channel category. Two categories are equal when their ids are, so lists can look one up by id.
 */
public class Category implements Serializable {
    private int id;
    private String name;

    public Category() {
    }

    public Category(int id, String name) {
        setId(id);
        setName(name);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Category && ((Category) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
