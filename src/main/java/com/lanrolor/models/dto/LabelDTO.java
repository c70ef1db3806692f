/*
 * Holds one label text and the language it is written in.
 */
package com.lanrolor.models.dto;

public class LabelDTO {
    public String Language;
    public String Text;
}
