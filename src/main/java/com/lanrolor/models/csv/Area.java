/*
 * Area element that carries only the inherited name and settings map.
 */
package com.lanrolor.models.csv;

import java.io.Serializable;

public class Area extends ElementWithSettings implements Serializable {
}
