/*
 * One mention within an answer, holding its index, its value and optional open-end text. The
 * shorter constructors leave the value and open end null.
 */
package com.lanrolor.models.viewmodels;

import android.text.TextUtils;

import java.io.Serializable;

public class MentionVM implements Serializable {
    private static final long serialVersionUID = 5003951800681107401L;
    public int index;
    public String value;
    public String openEnd;

    public MentionVM(int index, String value, String openEnd) {
        this.index = index;
        this.value = value;
        this.openEnd = openEnd;
    }

    public MentionVM(int index, String value) {
        this(index, value, null);
    }

    public MentionVM(int index) {
        this(index, null);
    }

    @Override
    public String toString() {
        // The open end is appended only when non-empty, e.g. "Value: 2, OE: other", otherwise just
        // "Value: 2".
        return "Value: " + value + (TextUtils.isEmpty(openEnd) ? "" : ", OE: " + openEnd);
    }
}
