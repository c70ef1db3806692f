/*
 * Lookup column carrying only the inherited name and settings map.
 */
package com.lanrolor.models.csv;

import java.io.Serializable;

public class LookupColumn extends ElementWithSettings implements Serializable {
}
