/*
 * Quota states: Open, HalfOpen or Closed.
 */
package com.lanrolor.models.enums;

public enum QuotaStatus {
	Open,
	HalfOpen,
	Closed
}
