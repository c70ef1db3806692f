package com.lanrolor.voxcomobile.fragments.attributes;

/**
 * One row of an AttributeFragment: a title, an optional value and an optional icon. The action
 * code is reported to the host when the row is clicked; 0 means a plain row.
 */
public class Attribute {
    public final String title;
    public final String value;
    public final int action;
    /**
     * Given by every caller (8, 9, 10, 25, 40; 12 for a spacer); its meaning is not known, so it
     * is only kept.
     */
    public final int n;
    /**
     * A drawable resource, or 0 for no icon.
     */
    public final int iconRes;

    public Attribute(String title, String value, int action, int n, int iconRes) {
        this.title = title;
        this.value = value;
        this.action = action;
        this.n = n;
        this.iconRes = iconRes;
    }

    public Attribute(String title, String value, int action, int n) {
        // Icon 0 means no icon, so a recycled row shows no image left over from an earlier row.
        this(title, value, action, n, 0);
    }

    /**
     * An empty row, used as a spacer between groups of rows.
     */
    public Attribute(int n) {
        // A null title and value bind as empty texts, and action 0 makes the row a plain one.
        this(null, null, 0, n, 0);
    }
}
