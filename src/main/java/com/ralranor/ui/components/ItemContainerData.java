/*
 * Holds a container's width, height and x/y padding together with an ordered list of id and amount
 * entries. The dimensions are fixed at construction, while the entry list can be filled with put
 * and emptied with reset.
 */
package com.ralranor.ui.components;

import java.util.LinkedList;
import java.util.List;

public class ItemContainerData {

    /**
     * The LinkedList keeps entries in the order they were put, and duplicates are kept.
     */
    private final List<ItemContainerDataInfo> itemContainerDataInfos = new LinkedList<>();

    private final int width;
    private final int height;

    private final int xPad;
    private final int yPad;

    public ItemContainerData(int width, int height, int xPad, int yPad) {
        this.width = width;
        this.height = height;
        this.xPad = xPad;
        this.yPad = yPad;
    }

    /**
     * This constructor sets both paddings to 0.
     */
    public ItemContainerData(int width, int height) {
        this(
                width,
                height,
                0,
                0
        );
    }

    public void put(ItemContainerDataInfo info) {
        itemContainerDataInfos.add(info);
    }

    /**
     * Returns the live list, so any change a caller makes to it affects this container.
     */
    public List<ItemContainerDataInfo> getContainerDataInfos() {
        return itemContainerDataInfos;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * getX and getY return the padding values passed to the constructor, not a position.
     */
    public int getX() {
        return xPad;
    }

    public int getY() {
        return yPad;
    }

    /**
     * An immutable pair of an id and an amount. The amount is a long, so it can hold values above
     * the int range.
     */
    public static class ItemContainerDataInfo {
        private final int currencyId;
        private final long currencyAmount;

        public ItemContainerDataInfo(int currencyId, long currencyAmount) {
            this.currencyId = currencyId;
            this.currencyAmount = currencyAmount;
        }

        public int getCurrencyId() {
            return currencyId;
        }

        public long getCurrencyAmount() {
            return currencyAmount;
        }
    }


    /**
     * Only the entries are cleared; width, height and padding are final and stay unchanged.
     */
    public void reset() {
       itemContainerDataInfos.clear();
    }

}
