/*
 * Where respondents are kept: on the server, on the device, or all.
 */
package com.lanrolor.models.enums;

public enum RespondentLocation {
	Server,
	Device,
	All
}
