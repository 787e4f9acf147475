/*
 * Serializable value object for one group row. A new group starts with an empty name, description
 * and icon, an increment of 1 and color STYLE_DEFAULT. Getters and setters only read and write the
 * fields, and nothing checks their values. generated and noTemplates can be set but have no
 * getter.
 */
package com.belrorio.randompicker.model;

import com.belrorio.randompicker.util.Constants;

import java.io.Serializable;

/**
 * A row of the groups table. position is the row's place in the shown list, set by the adapter;
 * index is the stored "position" column.
 */
public class Group implements Serializable {

    private long id;
    private String name = "";
    private int incrementValue = 1;
    private String description = "";
    /**
     * A new group gets the shared default style until a color is set.
     */
    private String color = Constants.STYLE_DEFAULT;
    private long index;
    private String icon = "";
    private int generated;
    /**
     * This field is separate from index, so reordering the list on screen changes it without
     * touching the stored order.
     */
    private long position;
    private int noTemplates;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIncrementValue() {
        return incrementValue;
    }

    public void setIncrementValue(int incrementValue) {
        this.incrementValue = incrementValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setGenerated(int generated) {
        this.generated = generated;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setNoTemplates(int noTemplates) {
        this.noTemplates = noTemplates;
    }
}
